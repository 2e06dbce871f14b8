/*
 * Adds sale data to a price category: the count still on offer, an optional shared limit id and
 * the tariffs that may replace the category price. Equality and hashing come from the parent, so
 * they still rest on id only.
 */
package server.protocol2.cassa;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Безместовая ценовая категория в продаже: сколько билетов доступно и какие есть тарифы.
 */
public class CassaCategoryPriceActual extends CassaCategoryPrice {
    private static final long serialVersionUID = 1L;

    /**
     * The ticket count is stored as passed in; nothing here checks it against zero or lowers it.
     */
    private final int availability;
    /** Общий лимит нескольких категорий; null - у категории свой счёт. */
    @Nullable private final Long categoryPriceLimitId;
    @NotNull private final List<CassaTariff> tariffList;

    public CassaCategoryPriceActual(long id, @NotNull String name, @NotNull BigDecimal price, boolean placement,
                                    int availability, @Nullable Long categoryPriceLimitId,
                                    @NotNull List<CassaTariff> tariffList) {
        super(id, name, price, placement);
        this.availability = availability;
        this.categoryPriceLimitId = categoryPriceLimitId;
        this.tariffList = tariffList;
    }

    public int getAvailability() {
        return availability;
    }

    @Nullable
    public Long getCategoryPriceLimitId() {
        return categoryPriceLimitId;
    }

    @NotNull
    public List<CassaTariff> getTariffList() {
        return tariffList;
    }
}
