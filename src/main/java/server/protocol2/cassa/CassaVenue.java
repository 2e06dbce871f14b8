/*
 * Immutable, serializable venue record with id, name, address and city. Equality and hash code use
 * only the id, so two instances with the same id but different names or cities count as one in
 * sets and maps.
 */
package server.protocol2.cassa;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Место проведения. Равенство по id.
 */
public class CassaVenue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final String name;
    @NotNull private final String address;
    @NotNull private final CassaCity city;

    public CassaVenue(long id, @NotNull String name, @NotNull String address, @NotNull CassaCity city) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.city = city;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        // Example: venues with id 5 named "Hall A" and "Hall B" are equal; instanceof also makes a
        // null argument give false.
        return this == o || o instanceof CassaVenue && id == ((CassaVenue) o).id;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, which keeps hashCode consistent with equals.
        return Long.hashCode(id);
    }
}
