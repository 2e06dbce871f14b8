/*
 * Holds one request line for tickets without seats: a category id, an optional tariff id and a
 * count, all sent as plain ids rather than objects.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Запрос брони безместовых билетов: категория, тариф (или null), цена, которую видел кассир,
 * и количество.
 */
public class CassaReservationCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long categoryPriceId;
    /**
     * Null means no tariff is chosen.
     */
    @Nullable private final Long tariffPlanId;
    @NotNull private final BigDecimal expectedPrice;
    /**
     * This is a ticket count; the constructor accepts any int, including zero or a negative value.
     */
    private final int amount;

    public CassaReservationCategory(long categoryPriceId, @Nullable Long tariffPlanId, @NotNull BigDecimal expectedPrice, int amount) {
        this.categoryPriceId = categoryPriceId;
        this.tariffPlanId = tariffPlanId;
        this.expectedPrice = expectedPrice;
        this.amount = amount;
    }

    public long getCategoryPriceId() {
        return categoryPriceId;
    }

    @Nullable
    public Long getTariffPlanId() {
        return tariffPlanId;
    }

    @NotNull
    public BigDecimal getExpectedPrice() {
        return expectedPrice;
    }

    public int getAmount() {
        return amount;
    }
}
