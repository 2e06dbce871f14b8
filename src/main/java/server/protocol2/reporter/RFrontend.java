/*
 * Serializable sales frontend of an agent for report filters: id, owning agent id, name and type,
 * compared and hashed by id only.
 */
package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import server.protocol2.common.FrontendType;

/**
 * Интерфейс продаж (сайт, касса) агента для фильтра и группировки отчетов; равенство по id.
 */
public class RFrontend implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    /**
     * The agent is kept as an id only, and equality ignores it, so frontends with the same id but
     * different agent ids are equal.
     */
    private final long agentId;
    @NotNull private final String name;
    @NotNull private final FrontendType type;

    public RFrontend(long id, long agentId, @NotNull String name, @NotNull FrontendType type) {
        this.id = id;
        this.agentId = agentId;
        this.name = name;
        this.type = type;
    }

    @NotNull
    public String getIdStr() {
        // Returns the id as decimal text; for example, id 42 gives "42".
        return String.valueOf(id);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RFrontend && id == ((RFrontend) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
