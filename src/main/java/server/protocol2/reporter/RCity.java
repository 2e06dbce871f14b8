/*
 * Serializable city with an id and a name for report filters; only the name has a getter, and
 * equality is by identity.
 */
package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Город для фильтра отчетов.
 */
public class RCity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final String name;

    public RCity(long id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
