/*
 * Checks that a venue picked in the venue dialog is handed to an event panel, which then lists
 * only that venue's events. Both listeners of the panel write to one list, so the list records, in
 * order, each event and venue the panel announces. All steps run in a single EDT task, since the
 * dialog is modeless and showDialog returns at once. The same dialog is shown twice, once
 * confirmed and once cancelled.
 */
package client.cassa.dialogs;

import client.cassa.panels.SelectActionEventPanel;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.common.KindObj;

import static client.cassa.dialogs.DialogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * An action that plays in two venues, as MainFrame.processCombined shows it: the venue chosen in the
 * dialog is picked in the event panel, which then offers that venue's events. Shown modeless.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SelectVenueDialogTest {
    /**
     * Both venues share one city, so only the venue differs between the two events.
     */
    private static final CassaCity MOSCOW = new CassaCity(1L, "Москва");
    private static final CassaVenue HALL = new CassaVenue(10L, "Концертный зал", "ул. Тверская, 1", MOSCOW);
    private static final CassaVenue MANOR = new CassaVenue(11L, "Усадьба", "ул. Юности, 2", MOSCOW);

    /**
     * Builds an event of the given id at the given venue; its other fields are the same for every
     * event.
     */
    private static CassaActionEventActual event(long id, CassaVenue venue) {
        return new CassaActionEventActual(id, LocalDateTime.of(2030, 5, 3, 19, 0), venue, Currency.getInstance("RUB"),
                false, false, false, "http://localhost/plan?event=" + id, false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        closeAllWindows();
    }

    @Test
    void chosenVenueShowsItsEventsInTheEventPanel() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        CassaActionEventActual inHall = event(1000L, HALL), inManor = event(1002L, MANOR);
        CassaActionActual action = new CassaActionActual(100L, "Симфонический оркестр", "", "6+", "ООО", "7701", "",
                Arrays.asList(inHall, inManor), KindObj.NONE, new BigDecimal("900"), false);
        List<Object> heard = new ArrayList<>();
        onEdt(() -> {
            SelectActionEventPanel panel = new SelectActionEventPanel();
            panel.setVenueChangedListener(heard::add);
            panel.setActionEventChangeListener(heard::add);
            // Refreshing with the action announces the first event, then its venue.
            panel.refresh(action);
            assertEquals(Arrays.asList(inHall, HALL), heard, "the first venue and its event are shown first");
            heard.clear();

            // The panel's selectVenue is the dialog's callback, so OK hands the chosen venue
            // straight to the panel.
            SelectVenueDialog dialog = new SelectVenueDialog(null, Dialog.ModalityType.MODELESS, panel::selectVenue);
            dialog.showDialog(action);
            JComboBox<?> venues = find(dialog, JComboBox.class).get(0);
            assertEquals(2, venues.getItemCount());
            venues.setSelectedItem(MANOR);
            click(dialog, "OK");
            assertFalse(dialog.isVisible());
            assertEquals(Arrays.asList(inManor, MANOR), heard, "the chosen venue's event is loaded");
            List<JComboBox> boxes = find(panel, JComboBox.class);
            assertSame(MANOR, boxes.get(0).getSelectedItem());
            // Only one event plays at the manor, so the panel's second combo holds one item.
            assertEquals(1, boxes.get(1).getItemCount());

            // Cancel leaves the venue as it is
            heard.clear();
            dialog.showDialog(action);
            venues.setSelectedItem(HALL);
            click(dialog, "Отмена");
            // Nothing was announced, and the panel keeps the venue chosen before.
            assertEquals(0, heard.size());
            assertSame(MANOR, boxes.get(0).getSelectedItem());
        });
    }
}
