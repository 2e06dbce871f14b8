/*
 * Holds UnseatInfo selections for one action event, action and venue, grouped into sets under
 * TariffCategoryPrice keys. The map is kept as passed and getUnseats returns it as is, so changes
 * made through it show up in later sum and amount calls.
 */
package client.cassa.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaVenue;

public class SelectedUnseats {
    private final HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats;
    private final CassaActionEvent actionEvent;
    private final CassaAction<?> action;
    private final CassaVenue venue;

    public SelectedUnseats(@NotNull HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats, @NotNull CassaActionEvent actionEvent, @NotNull CassaAction<?> action, @NotNull CassaVenue venue) {
        this.unseats = unseats;
        this.actionEvent = actionEvent;
        this.action = action;
        this.venue = venue;
    }

    public HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> getUnseats() {
        return unseats;
    }

    public CassaActionEvent getActionEvent() {
        return actionEvent;
    }

    public CassaAction<?> getAction() {
        return action;
    }

    public CassaVenue getVenue() {
        return venue;
    }

    /**
     * Multiplies each key's price by the size of its set and adds the products. For example, 3
     * entries at 300 and 1 at 500 give 900 + 500 = 1400, and an empty map gives 0.
     */
    public BigDecimal sum() {
        BigDecimal sum = new BigDecimal(0);
        for (Map.Entry<TariffCategoryPrice<?>, Set<UnseatInfo>> entry : unseats.entrySet()) {
            BigDecimal categorySelected = entry.getKey().getPrice().multiply(new BigDecimal(entry.getValue().size()));
            sum = sum.add(categorySelected);
        }
        return sum;
    }

    /**
     * Counts the UnseatInfo entries across every set, so the 3 and 1 above give 4.
     */
    public int amount() {
        int num = 0;
        for (Set<UnseatInfo> set : unseats.values()) {
            num += set.size();
        }
        return num;
    }
}
