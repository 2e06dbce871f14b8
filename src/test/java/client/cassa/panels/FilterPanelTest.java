package client.cassa.panels;

import client.cassa.listeners.FilterChangeListener;

import com.github.lgooddatepicker.components.DatePicker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.common.KindObj;

import static client.cassa.dialogs.DialogTestSupport.find;
import static client.cassa.dialogs.DialogTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

class FilterPanelTest {
    /**
     * Shared with the other panel tests.
     */
    static final CassaCity MOSCOW = new CassaCity(1L, "г. Москва");
    static final CassaVenue HALL = new CassaVenue(2L, "Зал", "ул. Тверская, 1", MOSCOW);

    @Test
    void typedOrClearedDateLeavesTheActionsFilteredByTheLastValidDate() throws Exception {
        // Each has a single event on the given day of May 2030.
        CassaActionActual endsMay9 = action(9), endsMay10 = action(10);
        List<FilterChangeListener.ActionValidator> heard = new ArrayList<>();
        onEdt(() -> {
            FilterPanel panel = new FilterPanel();
            panel.init(heard::add, city -> {});
            panel.refresh(Collections.singleton(KindObj.NONE), Collections.singleton(HALL), Collections.singleton(MOSCOW), MOSCOW);
            JTextField dateField = find(panel, DatePicker.class).get(0).getComponentDateTextField();
            // A valid date in dd.MM.yyyy, 10 May 2030.
            dateField.setText("10.05.2030");
            // Keeps only the validators sent while the text below is typed.
            heard.clear();
            // Empty, partial and unfinished text: none is a valid date, so the filter must stay at
            // 10 May.
            for (String typed : new String[]{"", "1", "10.05.2"})
                dateField.setText(typed);
            // The panel's current validator must agree with every validator heard: 9 May is
            // rejected, 10 May is accepted.
            heard.add(panel.getValidator());
            for (FilterChangeListener.ActionValidator validator : heard) {
                assertFalse(validator.validate(endsMay9));
                assertTrue(validator.validate(endsMay10));
            }
        });
    }

    /**
     * The action id, the event id and the day of May all take lastDay.
     */
    static CassaActionActual action(int lastDay) {
        CassaActionEventActual event = new CassaActionEventActual(lastDay, LocalDateTime.of(2030, 5, lastDay, 19, 0), HALL,
                Currency.getInstance("RUB"), false, false, false, null, false);
        return new CassaActionActual(lastDay, "Концерт", "", "", "ООО", "7701", "", Collections.singletonList(event),
                KindObj.NONE, new BigDecimal("500"), false);
    }
}
