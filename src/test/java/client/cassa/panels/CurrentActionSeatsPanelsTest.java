package client.cassa.panels;

import client.cassa.Env;
import client.cassa.model.Category;
import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;
import client.cassa.model.SelectedUnseats;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaCategoryPriceActual;

import static client.cassa.dialogs.DialogTestSupport.find;
import static client.cassa.dialogs.DialogTestSupport.onEdt;
import static client.cassa.panels.FilterPanelTest.action;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The cart's list of events (job 9) beside the seat plan. */
class CurrentActionSeatsPanelsTest {
    /**
     * A field, so lambdas run through onEdt can assign it.
     */
    CurrentActionSeatsPanels panels;

    @Test
    void eventPanelsFollowTheLastSeatRemovedAndTheCartCleared() throws Exception {
        // Needs a real display for the visible frame and Robot.
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        List<SelectedSeats> events = new ArrayList<>();
        try {
            onEdt(() -> {
                panels = new CurrentActionSeatsPanels();
                panels.setRemoveSeatListener((selected, seat) -> {
                });
                frame.add(panels);
                frame.setSize(400, 120);
                frame.setVisible(true);
                // Three events on days 9 to 11, one seat each. The 120 px frame is short enough
                // that two of them still need the scroll bar.
                for (int day = 9; day <= 11; day++) {
                    CassaActionActual action = action(day);
                    SeatInfo seat = new SeatInfo(new Category(1, new BigDecimal("1500"), "Партер", null, "c1"), "1", "Партер", "3", day, 1);
                    events.add(new SelectedSeats(action.getActionEventList().get(0), action, new ArrayList<>(Collections.singletonList(seat))));
                    panels.addSeat(events.get(events.size() - 1), seat);
                }
            });
            new Robot().waitForIdle(); // the window's own first layouts are done
            onEdt(() -> {
                // The seat leaves the model before removeSeat, so the first event has no seats
                // left and its panel goes.
                SeatInfo seat = events.get(0).getSeats().remove(0);
                panels.removeSeat(events.get(0), seat);
            });
            JScrollPane scrollPane = find(panels, JScrollPane.class).get(0);
            onEdt(() -> {
                assertEquals(0, find(panels, CurrentActionSeatsPanel.class).get(0).getY(), "the next event moves up");
                assertTrue(scrollPane.getVerticalScrollBar().isVisible());
            });
            // Clearing and checking run as separate Swing tasks, so the layout queued by clear
            // runs before the check.
            onEdt(() -> panels.clear());
            onEdt(() -> assertFalse(scrollPane.getVerticalScrollBar().isVisible(), "an empty cart does not scroll"));
        } finally {
            frame.dispose();
        }
    }

    @Test
    void orderDiscountAndServiceChargeShowInTheCategoryTicketsPrice() throws Exception {
        // Prices are shown in this currency, hence the "RUB" in the labels.
        Env.cartCurrency = Currency.getInstance("RUB");
        onEdt(() -> {
            panels = new CurrentActionSeatsPanels();
            panels.setRemoveUnseatListener((selected, price, unseat) -> {
            });
            CassaActionActual action = action(9);
            UnseatInfo ticket = new UnseatInfo(1, new TariffCategoryPrice<>(
                    new CassaCategoryPriceActual(5, "Входной", new BigDecimal("1000"), false, 10, null, Collections.emptyList())));
            SelectedUnseats selected = new SelectedUnseats(new HashMap<>(Collections.singletonMap(ticket.getTariffCategoryPrice(),
                    Collections.singleton(ticket))), action.getActionEventList().get(0), action, FilterPanelTest.HALL);
            panels.addUnseat(selected, ticket);
            // as the desk shows a created order: 10% discount, then 5% service charge on the rest
            panels.refresh(BigDecimal.TEN, new BigDecimal("5"));
            List<String> texts = find(panels, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
            // 1000 less 10% is 900, and 5% of 900 added gives 945. The category line and the total
            // both show it.
            assertTrue(texts.containsAll(List.of("Входной - 945 RUB", "945 RUB")), texts.toString());
        });
    }
}
