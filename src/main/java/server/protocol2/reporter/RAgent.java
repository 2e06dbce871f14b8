/*
 * Serializable agent with an id and a name for report filters. equals and hashCode use only the
 * id, so agents with equal ids group together.
 */
package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Агент для фильтра и группировки отчетов; равенство по id.
 */
public class RAgent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final String name;

    public RAgent(long id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Example: two agents with id 12 and different names are equal; null gives false.
        return this == o || o instanceof RAgent && id == ((RAgent) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
