/*
 * Pairs a category price with an optional tariff and reports the tariff's price when one is
 * present, otherwise the category's. Identity is the pair of their ids, held in a
 * TariffCategoryPriceId.
 */
package client.cassa.model;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaCategoryPrice;
import server.protocol2.cassa.CassaTariff;

public class TariffCategoryPrice<C extends CassaCategoryPrice> {
    @NotNull
    private TariffCategoryPriceId id;
    @NotNull
    private final C categoryPrice;
    @Nullable
    private final CassaTariff tariff;

    public TariffCategoryPrice(@NotNull C categoryPrice) {
        this(categoryPrice, null);
    }

    public TariffCategoryPrice(@NotNull C categoryPrice, @Nullable CassaTariff tariff) {
        // A null tariff gives a null tariffId, so the plain category entry and each tariff entry
        // of the same category get distinct ids.
        this.id = new TariffCategoryPriceId(categoryPrice.getId(), tariff == null ? null : tariff.getId());
        this.categoryPrice = categoryPrice;
        this.tariff = tariff;
    }

    @NotNull
    public TariffCategoryPriceId getId() {
        return id;
    }

    @NotNull
    public String getCategoryName() {
        return categoryPrice.getName();
    }

    @NotNull
    public BigDecimal getPrice() {
        // Example: a category priced 500 with a tariff priced 300 reports 300; without a tariff it
        // reports 500.
        return tariff == null ? categoryPrice.getPrice() : tariff.getPrice();
    }

    public boolean isPlacement() {
        return categoryPrice.isPlacement();
    }

    @NotNull
    public C getCategoryPrice() {
        return categoryPrice;
    }

    @Nullable
    public CassaTariff getTariff() {
        return tariff;
    }

    /**
     * Equality and hash use only the id, so two instances with the same category and tariff ids
     * are equal even if their names or prices differ, and the type argument is never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof TariffCategoryPrice)) return false;

        TariffCategoryPrice<?> that = (TariffCategoryPrice<?>) o;

        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
