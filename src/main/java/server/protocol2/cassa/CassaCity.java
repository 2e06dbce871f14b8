/*
 * Names a city by id. Equality and hashing use the id alone, so two instances with the same id and
 * different names are the same key.
 */
package server.protocol2.cassa;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Город. Равенство по id (города - ключи карты городов с представлениями).
 */
public class CassaCity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final String name;

    public CassaCity(long id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Because of instanceof, a subclass instance with the same id also compares equal.
        return this == o || o instanceof CassaCity && id == ((CassaCity) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
