/*
 * Value holder for a priced seating category: its id, price, display name, optional color, SVG
 * class and tariffs. Every field is final and set once in the constructor, and the shorter
 * constructor delegates with an empty tariff list.
 */
package client.cassa.model;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaTariff;

public class Category {
    private final long id;
    @NotNull private final BigDecimal price;
    @NotNull private final String name;
    @Nullable private final Color color;
    @NotNull private final String svgClass;
    /**
     * Stored as passed, not copied, so the caller's list stays shared and getTariffList returns
     * that same list. With the short constructor it is an immutable empty list, so adding to it
     * throws UnsupportedOperationException.
     */
    @NotNull private final List<CassaTariff> tariffList;

    public Category(long id, @NotNull BigDecimal price, @NotNull String name, @Nullable Color color, @NotNull String svgClass) {
        this(id, price, name, color, svgClass, Collections.emptyList());
    }

    public Category(long id, @NotNull BigDecimal price, @NotNull String name, @Nullable Color color, @NotNull String svgClass, @NotNull List<CassaTariff> tariffList) {
        this.id = id;
        this.price = price;
        this.name = name;
        this.color = color;
        this.svgClass = svgClass;
        this.tariffList = tariffList;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public Color getColor() {
        return color;
    }

    @NotNull
    public String getSvgClass() {
        return svgClass;
    }

    @NotNull
    public List<CassaTariff> getTariffList() {
        return tariffList;
    }
}
