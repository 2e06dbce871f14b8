/*
 * Immutable, serializable description of the acquiring an order was paid through: its id, type,
 * full and short names, and a gateway id and name. The constructor is private, so instances come
 * only from getInstance; only the full name has a getter.
 */
package server.protocol2.common;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Эквайринг, через который оплачен заказ.
 */
public class AcquiringObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final int typeId;
    @NotNull private final String fullName;
    @NotNull private final String name;
    private final long gatewayId;
    @NotNull private final String gatewayName;

    private AcquiringObj(long id, int typeId, @NotNull String fullName, @NotNull String name,
                         long gatewayId, @NotNull String gatewayName) {
        this.id = id;
        this.typeId = typeId;
        this.fullName = fullName;
        this.name = name;
        this.gatewayId = gatewayId;
        this.gatewayName = gatewayName;
    }

    /**
     * Builds a new object on each call with no caching or checks, so equal arguments give distinct
     * instances that are not equal, since identity equality is kept.
     */
    @NotNull
    public static AcquiringObj getInstance(long id, int typeId, @NotNull String fullName, @NotNull String name,
                                           long gatewayId, @NotNull String gatewayName) {
        return new AcquiringObj(id, typeId, fullName, name, gatewayId, gatewayName);
    }

    @NotNull
    public String getFullName() {
        return fullName;
    }
}
