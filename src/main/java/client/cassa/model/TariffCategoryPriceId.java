/*
 * Composite key made of a category price id and an optional tariff id, with value equality in
 * which two null tariff ids match.
 */
package client.cassa.model;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class TariffCategoryPriceId {
    private long categoryPriceId;
    @Nullable
    private Long tariffId;

    public TariffCategoryPriceId(long categoryPriceId, @Nullable Long tariffId) {
        this.categoryPriceId = categoryPriceId;
        this.tariffId = tariffId;
    }

    public long getCategoryPriceId() {
        return categoryPriceId;
    }

    @Nullable
    public Long getTariffId() {
        return tariffId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof TariffCategoryPriceId)) return false;

        TariffCategoryPriceId that = (TariffCategoryPriceId) o;

        return categoryPriceId == that.categoryPriceId && Objects.equals(tariffId, that.tariffId);

    }

    @Override
    public int hashCode() {
        // Folds the long into an int and mixes in the tariff id only when present: category 5
        // gives 5 without a tariff and 31*5+7 = 162 with tariff 7.
        int result = (int) (categoryPriceId ^ (categoryPriceId >>> 32));
        if (tariffId != null)
            result = 31 * result + (int) (tariffId ^ (tariffId >>> 32));
        return result;
    }
}
