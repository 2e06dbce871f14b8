/*
 * Describes one seat within an order: its own id, the show, its price category, an optional
 * tariff, an optional place, and a per-seat discount and service charge. To find the seat's event,
 * read index 0 of getAction().getActionEventList().
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Место в заказе. Представление несёт первым в списке событий событие этого места.
 */
public class CassaSeatOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final CassaAction<CassaActionEvent> action;
    @NotNull private final CassaCategoryPrice categoryPrice;
    /**
     * Null when no tariff applies.
     */
    @Nullable private final CassaTariff tariff;
    /**
     * Null for an unseated ticket, which has no sector, row or number.
     */
    @Nullable private final CassaSeatLocation location;
    @NotNull private final BigDecimal discount;
    @NotNull private final BigDecimal serviceCharge;

    public CassaSeatOrder(long id, @NotNull CassaAction<CassaActionEvent> action, @NotNull CassaCategoryPrice categoryPrice,
                          @Nullable CassaTariff tariff, @Nullable CassaSeatLocation location,
                          @NotNull BigDecimal discount, @NotNull BigDecimal serviceCharge) {
        this.id = id;
        this.action = action;
        this.categoryPrice = categoryPrice;
        this.tariff = tariff;
        this.location = location;
        this.discount = discount;
        this.serviceCharge = serviceCharge;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public CassaAction<CassaActionEvent> getAction() {
        return action;
    }

    @NotNull
    public CassaCategoryPrice getCategoryPrice() {
        return categoryPrice;
    }

    @Nullable
    public CassaTariff getTariff() {
        return tariff;
    }

    @Nullable
    public CassaSeatLocation getLocation() {
        return location;
    }

    @NotNull
    public BigDecimal getDiscount() {
        return discount;
    }

    @NotNull
    public BigDecimal getServiceCharge() {
        return serviceCharge;
    }
}
