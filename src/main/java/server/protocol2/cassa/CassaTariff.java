/*
 * Names a tariff with its own price. It is compared and hashed by id alone, so tariffs loaded
 * separately for the same id match in sets and maps.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Тариф ценовой категории: своя цена вместо цены категории. Равенство по id.
 */
public class CassaTariff implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final String name;
    @NotNull private final BigDecimal price;

    public CassaTariff(long id, @NotNull String name, @NotNull BigDecimal price) {
        this.id = id;
        this.name = name;
        this.price = price;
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

    @Override
    public boolean equals(Object o) {
        // Name and price are ignored here, so two tariffs with the same id but different prices
        // are equal.
        return this == o || o instanceof CassaTariff && id == ((CassaTariff) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
