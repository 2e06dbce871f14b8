/*
 * Serializable venue for report filters with its id, the id of its city and a name; only the name
 * has a getter, and equality is by identity.
 */
package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Место проведения для фильтра отчетов.
 */
public class RVenue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    /**
     * The city is kept as an id, not as an RCity object.
     */
    private final long cityId;
    @NotNull private final String name;

    public RVenue(long id, long cityId, @NotNull String name) {
        this.id = id;
        this.cityId = cityId;
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
