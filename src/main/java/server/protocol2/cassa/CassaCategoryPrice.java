/*
 * Describes an event price category by id, name and price, plus whether its seats sit on the hall
 * plan.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Ценовая категория события. Равенство по id, в том числе с {@link CassaCategoryPriceActual}.
 */
public class CassaCategoryPrice implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final String name;
    @NotNull private final BigDecimal price;
    /** true - места с размещением (на схеме зала), false - без мест. */
    private final boolean placement;

    public CassaCategoryPrice(long id, @NotNull String name, @NotNull BigDecimal price, boolean placement) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.placement = placement;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    public boolean isPlacement() {
        return placement;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, and instanceof admits subclasses, so a category and its sale
        // form with the same id count as one key even if their names or prices differ.
        return this == o || o instanceof CassaCategoryPrice && id == ((CassaCategoryPrice) o).id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals.
        return Long.hashCode(id);
    }
}
