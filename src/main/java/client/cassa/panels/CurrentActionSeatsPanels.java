/*
 * Stacks one CurrentActionSeatsPanel card per action selection in a vertically scrolling list,
 * keeping separate maps for seat selections and unseat selections, each keyed by its model object.
 * A caller first sets the matching remove listener. Then addSeat or addUnseat creates a card the
 * first time a model is seen and forwards the item, and the remove calls drop the card once the
 * model reports nothing left. refresh, setSeatsRemovable and clear reach both maps, and every call
 * that adds or removes a card or an item ends with revalidate and repaint.
 */
package client.cassa.panels;

import client.cassa.listeners.RemoveSeatListener;
import client.cassa.listeners.RemoveUnseatListener;
import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;
import client.cassa.model.SelectedUnseats;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;

public class CurrentActionSeatsPanels extends JPanel {
    /**
     * Cards for seat selections. Because this is a HashMap, lookups depend on the equals and
     * hashCode of SelectedSeats, and each value is also a child of selectedPanels.
     */
    private final Map<SelectedSeats,CurrentActionSeatsPanel> actionSeatPanels = new HashMap<>();
    /**
     * Handed to each seat card when that card is created; cards made before a later call to the
     * setter keep the listener they were built with.
     */
    private RemoveSeatListener removeSeatListener;
    /**
     * Cards for unseat selections, kept apart from the seat cards even though both kinds sit in
     * the same visible list.
     */
    private final Map<SelectedUnseats,CurrentActionSeatsPanel> actionUnseatPanels = new HashMap<>();
    private RemoveUnseatListener removeUnseatListener;

    public CurrentActionSeatsPanels() {
        initComponents();
        // Each wheel notch or arrow step scrolls the list by 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
    }

    public void clear() {
        for (CurrentActionSeatsPanel currentActionSeatsPanel: actionSeatPanels.values()) {
            // Cards are detached from the visible list before the maps are cleared, because the
            // map values are the only way this class finds them.
            selectedPanels.remove(currentActionSeatsPanel);
        }
        for (CurrentActionSeatsPanel currentActionSeatsPanel: actionUnseatPanels.values()) {
            selectedPanels.remove(currentActionSeatsPanel);
        }
        actionUnseatPanels.clear();
        actionSeatPanels.clear();
        revalidate();
        repaint();
    }

    /**
     * Applies the flag to seat cards and unseat cards alike.
     */
    public void setSeatsRemovable(boolean isRemovable) {
        for (CurrentActionSeatsPanel currentActionSeatsPanel: actionSeatPanels.values()) {
            currentActionSeatsPanel.setSeatsRemovable(isRemovable);
        }
        for (CurrentActionSeatsPanel currentActionSeatsPanel : actionUnseatPanels.values()) {
            currentActionSeatsPanel.setSeatsRemovable(isRemovable);
        }
    }

    /**
     * Every card gets the same discount and service-charge percentages, whether it shows seats or
     * unseats.
     */
    public void refresh(@NotNull BigDecimal discountPercent, @NotNull BigDecimal serviceChargePercent) {
        for (CurrentActionSeatsPanel currentActionSeatsPanel: actionSeatPanels.values()) {
            currentActionSeatsPanel.refresh(discountPercent, serviceChargePercent);
        }
        for (CurrentActionSeatsPanel currentActionSeatsPanel : actionUnseatPanels.values()) {
            currentActionSeatsPanel.refresh(discountPercent, serviceChargePercent);
        }
    }

    public void setRemoveSeatListener(RemoveSeatListener removeSeatListener) {
        this.removeSeatListener = removeSeatListener;
    }

    public void addSeat(SelectedSeats selectedSeats, SeatInfo seatInfo) {
        // A missing listener fails fast here, since each new card takes the listener in its
        // constructor.
        if (removeSeatListener == null) {
            throw new RuntimeException("Not initialized remove seat listener");
        }
        // The first seat of a selection creates its card and appends it at the bottom of the list;
        // later seats for the same selection reuse that card.
        CurrentActionSeatsPanel actionPanel = actionSeatPanels.computeIfAbsent(selectedSeats,
                k-> {
                    CurrentActionSeatsPanel panel = new CurrentActionSeatsPanel(selectedSeats, removeSeatListener);
                    selectedPanels.add(panel);
                    return panel;
                });
        actionPanel.addSeat(seatInfo);
        // Revalidate followed by repaint makes the layout pick up panels that were added or
        // removed.
        revalidate();
        repaint();
    }

    public void removeSeat(SelectedSeats selectedSeats, SeatInfo seatInfo) {
        CurrentActionSeatsPanel actionPanel = actionSeatPanels.get(selectedSeats);
        // The model is checked rather than the card, so the seat is expected to be gone from
        // selectedSeats already. For example, a selection going from one seat to none drops the
        // whole card instead of removing its row. While seats remain, a card must already exist
        // for selectedSeats.
        if (selectedSeats.getSeats().isEmpty()) { // remove action panel, empty action
            actionSeatPanels.remove(selectedSeats);
            selectedPanels.remove(actionPanel);
        } else {
            actionPanel.removeSeat(seatInfo);
        }
        revalidate();
        repaint();
    }

    public void setRemoveUnseatListener(RemoveUnseatListener removeUnseatListener) {
        this.removeUnseatListener = removeUnseatListener;
    }

    public void addUnseat(@NotNull SelectedUnseats selectedUnseats, @NotNull UnseatInfo unseat) {
        // Unlike the check in addSeat, this assert only runs when assertions are enabled;
        // otherwise a null listener reaches the new card.
        assert removeUnseatListener != null;
        // Same create-on-first-use rule as addSeat, done with an explicit get and put.
        if (actionUnseatPanels.get(selectedUnseats) == null) {
            CurrentActionSeatsPanel panel = new CurrentActionSeatsPanel(selectedUnseats, removeUnseatListener);
            actionUnseatPanels.put(selectedUnseats, panel);
            selectedPanels.add(panel);
        }
        CurrentActionSeatsPanel actionPanel = actionUnseatPanels.get(selectedUnseats);
        // The fan-ID flag is read from the selection's event on each call and passed to the card
        // with the unseat.
        actionPanel.addUnseat(unseat, selectedUnseats.getActionEvent().isFanIdRequired());
        revalidate();
        repaint();
    }

    public void removeUnseat(@NotNull SelectedUnseats selectedUnseats,
                      @NotNull TariffCategoryPrice<?> tariffCategoryPrice, @NotNull UnseatInfo unseat) {
        CurrentActionSeatsPanel actionPanel = actionUnseatPanels.get(selectedUnseats);
        // An amount() of zero plays the role that an empty seat list plays in removeSeat: the
        // whole card is dropped; otherwise only the unseat is removed from it.
        if (selectedUnseats.amount() == 0) { // remove action panel, empty action
            actionUnseatPanels.remove(selectedUnseats);
            selectedPanels.remove(actionPanel);
        } else {
            actionPanel.removeUnseat(tariffCategoryPrice, unseat);
        }

        revalidate();
        repaint();
    }

    // GEN-BEGIN:initComponents
    private void initComponents() {
        scrollPane = new JScrollPane();
        selectedPanels = new JPanel();

        //======== this ========
        setPreferredSize(new Dimension(0, 20));
        setBackground(Color.white);
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

        //======== scrollPane ========
        {
            // Small preferred sizes here and on this panel leave sizing to the parent, while the
            // weight 1.0 of the single cell lets the scroll pane fill all the space it is given.
            scrollPane.setPreferredSize(new Dimension(0, 3));
            scrollPane.setBorder(null);

            //======== selectedPanels ========
            {
                selectedPanels.setBackground(Color.white);
                // SwingX VerticalLayout stacks the cards top to bottom, in the order they were
                // added, with a 10-pixel gap between them.
                selectedPanels.setLayout(new VerticalLayout(10));
            }
            scrollPane.setViewportView(selectedPanels);
        }
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JScrollPane scrollPane;
    /**
     * Holds the visible cards themselves; both maps point to children of this panel.
     */
    private JPanel selectedPanels;
    // GEN-END:initComponents

}
