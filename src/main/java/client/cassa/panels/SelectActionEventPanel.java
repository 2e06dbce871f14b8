/*
 * Lets the user pick a venue and then one of the current action's events held at that venue, using
 * two linked combo boxes. refresh groups the action's events by venue id into a map and refills
 * the venue box. Selecting a venue refills the event box from that map and notifies the venue
 * listener, and selecting an event notifies the event listener. Adding the first item to an empty
 * Swing combo box selects it, so one refresh runs both selection handlers in turn. Both listeners
 * must be set before refresh, since the handlers call them without a null check.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.ActionEventChangeListener;
import client.cassa.listeners.VenueChangeListener;
import client.cassa.utils.ClearUtils;
import client.cassa.utils.RendersUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaVenue;

public class SelectActionEventPanel extends JPanel {


    private VenueChangeListener venueChangedListener;
    private ActionEventChangeListener actionEventChangeListener;


    /**
     * Events of the current action keyed by venue id, each list in the action's event order. It is
     * null until the first refresh, so a venue selection before then leaves the event box empty
     * and notifies no one.
     */
    private Map<Long, List<CassaActionEventActual>> actionEventListMap;

    public void setVenueChangedListener(VenueChangeListener venueChangedListener) {
        this.venueChangedListener = venueChangedListener;
    }

    public void setActionEventChangeListener(ActionEventChangeListener actionEventChangeListener) {
        this.actionEventChangeListener = actionEventChangeListener;
    }

    public SelectActionEventPanel() {

        initComponents();
        initRenderers();
        initListeners();
    }

    private void initRenderers() {
        // Venue items render as "[id] name", e.g. "[7] <name>" for a venue with id 7.
        selectVenuesComboBox.setRenderer(RendersUtils.create(
                venue -> "[" + venue.getId() + "] " + venue.getName()
        ));
        // Events render as "[id] date в time", with both parts formatted from the same show time
        // by the shared Env formatters.
        eventActionsComboBox.setRenderer(RendersUtils.create(
                eventActual -> {
                    LocalDateTime showTime = eventActual.getShowTime();
                    return "[" + eventActual.getId() + "] " +
                            showTime.format(Env.eventDateFormatter) + " в " + showTime.format(Env.eventTimeFormatter);

                }
        ));
    }

    private void initListeners() {
        // Only SELECTED events act; the DESELECTED event Swing fires for the previous venue is
        // ignored, so each venue change refills the event box once.
        selectVenuesComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                CassaVenue item = (CassaVenue) e.getItem();
                // Events of the previous venue are removed first. Adding the first event to the
                // empty box then selects it, which runs the event handler below.
                ClearUtils.removeItemsSiliently(eventActionsComboBox);
                if (actionEventListMap != null) {
                    for (CassaActionEventActual eventActual : actionEventListMap.get(item.getId())) {
                        eventActionsComboBox.addItem(eventActual);
                    }
                    // Reached only once the map exists, after the event box already holds the new
                    // venue's events.
                    venueChangedListener.onChange(item);
                }
            }
        });

        eventActionsComboBox.addItemListener(e -> {
            Object item = e.getItem();
            // Skips deselection events and null items, so the listener only receives a real event.
            if (item != null && e.getStateChange() == ItemEvent.SELECTED) {
                CassaActionEventActual eventActual = (CassaActionEventActual) item;
                actionEventChangeListener.onChange(eventActual);

            }
        });
    }

    /**
     * Selects the venue as if picked in the venue box: its events fill the event box and the venue
     * listener hears it. Selecting the venue already selected changes nothing.
     */
    public void selectVenue(CassaVenue venue) {
        selectVenuesComboBox.setSelectedItem(venue);
    }

    public void refresh(CassaActionActual action) {
        // The selection handlers call both listeners unguarded, so they must be set before
        // refresh. These asserts only run with assertions enabled.
        assert actionEventChangeListener != null;
        assert venueChangedListener != null;
        // Grouped into a local map and assigned before the venue box is refilled, because adding
        // venues fires the handler that reads the field.
        Map<Long, List<CassaActionEventActual>> actionEventListMap = new HashMap<>();
        for (CassaActionEventActual eventActual : action.getActionEventList()) {
            // computeIfAbsent creates a venue's list on its first event; e.g. events A and B at
            // venue 3 and C at venue 5 give {3=[A, B], 5=[C]}.
            List<CassaActionEventActual> eventActualList = actionEventListMap.computeIfAbsent(
                    eventActual.getVenue().getId(),
                    k -> new ArrayList<>()
            );
            eventActualList.add(eventActual);
        }
        this.actionEventListMap = actionEventListMap;
        // After this call, adding the first venue to the box selects it, which fills the event box
        // and notifies both listeners.
        ClearUtils.removeItemsSiliently(selectVenuesComboBox);
        for (CassaVenue venue : action.getVenueMap().values()) {
            selectVenuesComboBox.addItem(venue);
        }
    }

    private void initComponents() {
        label2 = new JLabel();
        label3 = new JLabel();
        selectVenuesComboBox = new JComboBox<>();
        eventActionsComboBox = new JComboBox<>();

        //======== this ========
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[] { 0, 0, 0, 0, 0 };
        ((GridBagLayout) getLayout()).rowHeights = new int[] { 0, 0 };
        ((GridBagLayout) getLayout()).columnWeights = new double[] { 0.0, 0.5, 0.0, 0.5, 1.0E-4 };
        ((GridBagLayout) getLayout()).rowWeights = new double[] { 1.0, 1.0E-4 };

        //---- label2 ----
        label2.setText("\u041c\u0435\u0441\u0442\u043e:");
        add(label2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- label3 ----
        label3.setText("\u0421\u0435\u0430\u043d\u0441:");
        add(label3, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- selectVenuesComboBox ----
        selectVenuesComboBox.setMaximumSize(new Dimension(0, 25));
        selectVenuesComboBox.setPreferredSize(new Dimension(0, 25));
        selectVenuesComboBox.setMinimumSize(new Dimension(0, 25));
        add(selectVenuesComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 35), 0, 0));

        //---- eventActionsComboBox ----
        eventActionsComboBox.setPreferredSize(new Dimension(0, 25));
        eventActionsComboBox.setMinimumSize(new Dimension(0, 25));
        eventActionsComboBox.setMaximumSize(new Dimension(0, Short.MAX_VALUE));
        add(eventActionsComboBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JLabel label2;
    private JLabel label3;
    private JComboBox<CassaVenue> selectVenuesComboBox;
    private JComboBox<CassaActionEventActual> eventActionsComboBox;
}
