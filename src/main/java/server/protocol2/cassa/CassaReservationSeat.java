/*
 * Unlike the category request this line has no count: each seat gets its own object, so booking
 * four seats sends four of them.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Запрос брони одного места с размещением: место, тариф (или null), цена, которую видел кассир,
 * и Fan ID.
 */
public class CassaReservationSeat implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long seatId;
    @Nullable private final Long tariffPlanId;
    @NotNull private final BigDecimal expectedPrice;
    /**
     * Null when no Fan ID is given.
     */
    @Nullable private final String fanId;

    public CassaReservationSeat(long seatId, @Nullable Long tariffPlanId, @NotNull BigDecimal expectedPrice, @Nullable String fanId) {
        this.seatId = seatId;
        this.tariffPlanId = tariffPlanId;
        this.expectedPrice = expectedPrice;
        this.fanId = fanId;
    }

    public long getSeatId() {
        return seatId;
    }

    @Nullable
    public Long getTariffPlanId() {
        return tariffPlanId;
    }

    @NotNull
    public BigDecimal getExpectedPrice() {
        return expectedPrice;
    }

    @Nullable
    public String getFanId() {
        return fanId;
    }
}
