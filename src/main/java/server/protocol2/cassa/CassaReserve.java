/*
 * Describes a cart: shows with their events, booked items grouped by event id, sums and a timeout.
 * The map links back to the events in actionList only through ids. A reader gets an event's items
 * with seatMap.get(event.getId()), which returns null for an event that has no entry.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Корзина (бронь) покупателя: представления с событиями, места по id события, суммы и время
 * до снятия брони.
 */
public class CassaReserve implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The events here are typed as plain CassaActionEvent, so the sale fields of the Actual
     * subtypes are not reachable through this list.
     */
    @NotNull private final List<CassaAction<CassaActionEvent>> actionList;
    /** Ключ - id события из actionList. */
    @NotNull private final Map<Long, List<CassaSeatReserve>> seatMap;
    /** Сумма цен мест без сбора. */
    @NotNull private final BigDecimal price;
    @NotNull private final BigDecimal serviceCharge;
    @NotNull private final Duration cartTimeout;

    public CassaReserve(@NotNull List<CassaAction<CassaActionEvent>> actionList,
                        @NotNull Map<Long, List<CassaSeatReserve>> seatMap,
                        @NotNull BigDecimal price, @NotNull BigDecimal serviceCharge, @NotNull Duration cartTimeout) {
        this.actionList = actionList;
        this.seatMap = seatMap;
        this.price = price;
        this.serviceCharge = serviceCharge;
        this.cartTimeout = cartTimeout;
    }

    @NotNull
    public List<CassaAction<CassaActionEvent>> getActionList() {
        return actionList;
    }

    @NotNull
    public Map<Long, List<CassaSeatReserve>> getSeatMap() {
        return seatMap;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @NotNull
    public BigDecimal getServiceCharge() {
        return serviceCharge;
    }

    @NotNull
    public Duration getCartTimeout() {
        return cartTimeout;
    }
}
