/*
 * Groups the seats picked for one action event and action. It totals their price and count
 * straight from the seat list, which is kept as passed, so later changes to that list show up in
 * the totals.
 */
package client.cassa.model;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;

public class SelectedSeats {
    @NotNull private final CassaActionEvent actionEvent;
    @NotNull private final List<SeatInfo> seats;
    @NotNull private final CassaAction<?> action;

    public SelectedSeats(@NotNull CassaActionEvent actionEvent, @NotNull CassaAction<?> action, @NotNull List<SeatInfo> seats) {
        this.actionEvent = actionEvent;
        this.action = action;
        this.seats = seats;
    }

    @NotNull
    public CassaActionEvent getActionEvent() {
        return actionEvent;
    }

    @NotNull
    public CassaAction<?> getAction() {
        return action;
    }

    @NotNull
    public List<SeatInfo> getSeats() {
        return seats;
    }

    /**
     * Adds each seat's category price and ignores any tariff set on the seat; for example, seats
     * priced 500 and 750 give 1250, and an empty list gives 0.
     */
    public BigDecimal sum() {
        BigDecimal sum = new BigDecimal(0);
        for (SeatInfo s : seats) {
            sum = sum.add(s.getCategory().getPrice());
        }
        return sum;
    }

    public int amount() {
        return seats.size();
    }
}
