/*
 * Immutable, serializable description of an external ticket system: id, type, full and short
 * names, and an optional owner. Instances come only from getInstance, because the constructor is
 * private. Equality and hashing use the id alone, so the object can key sets and maps even if its
 * names differ between loads.
 */
package server.protocol2.common;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Внешняя билетная система (ВБС). Равенство по id.
 */
public class GatewayObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final int typeId;
    @NotNull private final String fullName;
    @NotNull private final String name;
    /**
     * Owner id and name may each be null, for example for a gateway with no owner; nothing here
     * requires both to be null or both to be set.
     */
    @Nullable private final Long ownerId;
    @Nullable private final String ownerName;

    private GatewayObj(long id, int typeId, @NotNull String fullName, @NotNull String name,
                       @Nullable Long ownerId, @Nullable String ownerName) {
        this.id = id;
        this.typeId = typeId;
        this.fullName = fullName;
        this.name = name;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
    }

    @NotNull
    public static GatewayObj getInstance(long id, int typeId, @NotNull String fullName, @NotNull String name,
                                         @Nullable Long ownerId, @Nullable String ownerName) {
        // Returns a fresh object on every call; equals still treats two results with the same id
        // as one.
        return new GatewayObj(id, typeId, fullName, name, ownerId, ownerName);
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getFullName() {
        return fullName;
    }

    @Override
    public boolean equals(Object o) {
        // Example: two gateways with id 7 are equal even if their names differ; null or an object
        // of another type gives false.
        return this == o || o instanceof GatewayObj && id == ((GatewayObj) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
