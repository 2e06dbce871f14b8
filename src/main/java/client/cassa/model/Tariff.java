/*
 * Immutable tariff record holding a numeric id, a non-null name and a non-null price, assigned
 * once in the constructor and only read afterwards; the annotations state the non-null rule, but
 * nothing here checks it.
 */
package client.cassa.model;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public class Tariff {
    private final long id;
    @NotNull
    private final String tariffName;
    @NotNull
    private final BigDecimal price;

    public Tariff(long id, @NotNull String tariffName, @NotNull BigDecimal price) {
        this.id = id;
        this.tariffName = tariffName;
        this.price = price;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getTariffName() {
        return tariffName;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }
}
