/*
 * Shows a scrollable vertical stack of SelectedActionsSeatsPanel blocks spaced 10 pixels apart,
 * one block per event entry in the map given to refreshSeats or refreshUnseats. Seated and
 * unseated blocks are tracked in two separate maps keyed by their selection objects. As a result,
 * each refresh replaces only its own kind and leaves blocks of the other kind in place. A remove
 * listener has to be set before the matching refresh, because each block receives it at
 * construction. removeSeat and removeUnseat find the block by the same selection object and either
 * drop one row or remove the whole block once the selection is empty.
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

import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;

public class SelectedActionsSeatsPanels extends JPanel {
    /**
     * selectedSeatPanels is final and is assigned here, before initComponents builds the scroll
     * pane and its content panel.
     */
    public SelectedActionsSeatsPanels() {
        selectedSeatPanels = new HashMap<>();

        initComponents();
        scrollPane.setAutoscrolls(true);
    }

    private void initComponents() {
        scrollPane = new JScrollPane();
        panels = new JPanel();

        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout) getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout) getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout) getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

        scrollPane.setBorder(null);
        panels.setBackground(Color.white);
        panels.setLayout(new VerticalLayout(10));
        scrollPane.setViewportView(panels);
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Applies the flag to every current block of both kinds. Blocks created by a later refresh are
     * not given this flag, so it has to be applied again after refreshing.
     */
    public void setSeatsRemovable(boolean removable) {
        for (SelectedActionsSeatsPanel selectedActionsSeatsPanel : selectedSeatPanels.values()) {
            selectedActionsSeatsPanel.setSeatsRemovable(removable);
        }
        for (SelectedActionsSeatsPanel selectedActionsSeatsPanel : selectedUnseatPanels.values()) {
            selectedActionsSeatsPanel.setSeatsRemovable(removable);
        }
    }

    public void setRemoveSeatListener(RemoveSeatListener removeSeatListener) {
        this.removeSeatListener = removeSeatListener;
    }

    /**
     * Expects the seat to be gone from selectedSeats already. If that leaves the selection empty,
     * the whole block leaves the map and the stack, and the container is laid out and repainted;
     * otherwise only that seat's row is removed. selectedSeats must be the key used at refresh.
     */
    public void removeSeat(SelectedSeats selectedSeats, SeatInfo seatInfo) {
        SelectedActionsSeatsPanel panel = selectedSeatPanels.get(selectedSeats);
        if (selectedSeats.getSeats().isEmpty()) {
            selectedSeatPanels.remove(selectedSeats);
            panels.remove(panel);
            revalidate();
            repaint();
        } else {
            panel.removeSeat(seatInfo);
        }
    }

    /**
     * Rebuilds all seated blocks against a reserve. A missing listener throws before anything is
     * cleared. Old seated blocks are then removed, and one new block per entry is appended below
     * any unseated blocks still present; for example, a map with two events yields two blocks.
     * Each block's fanIdRequired comes from its event key.
     */
    public void refreshSeats(Map<CassaActionEvent, SelectedSeats> selectedSeats, @NotNull CassaReserve reserve, @NotNull BigDecimal discountPercent) {
        if (removeSeatListener == null) {
            throw new RuntimeException("Not initialized remove seat listener");
        }
        clearAllSeats();

        for (Map.Entry<CassaActionEvent, SelectedSeats> entry : selectedSeats.entrySet()) {
            SelectedSeats seats = entry.getValue();
            boolean fanIdRequired = entry.getKey().isFanIdRequired();
            SelectedActionsSeatsPanel panel = new SelectedActionsSeatsPanel(seats, reserve, discountPercent, fanIdRequired, removeSeatListener);
            selectedSeatPanels.put(seats, panel);
            panels.add(panel);
        }
    }

    /**
     * Same as the reserve variant, but each block's header is computed against an order.
     */
    public void refreshSeats(Map<CassaActionEvent, SelectedSeats> selectedSeats, @NotNull CassaOrder order, @NotNull BigDecimal discountPercent) {
        if (removeSeatListener == null) {
            throw new RuntimeException("Not initialized remove seat listener");
        }
        clearAllSeats();

        for (Map.Entry<CassaActionEvent, SelectedSeats> entry : selectedSeats.entrySet()) {
            SelectedSeats seats = entry.getValue();
            boolean fanIdRequired = entry.getKey().isFanIdRequired();
            SelectedActionsSeatsPanel panel = new SelectedActionsSeatsPanel(seats, order, discountPercent, fanIdRequired, removeSeatListener);
            selectedSeatPanels.put(seats, panel);
            panels.add(panel);
        }
    }

    /**
     * Removes only the seated blocks from the stack and forgets them; unseated blocks stay, so the
     * two kinds can be refreshed independently.
     */
    public void clearAllSeats() {
        for (SelectedActionsSeatsPanel panel : selectedSeatPanels.values()) {
            panels.remove(panel);
        }
        selectedSeatPanels.clear();
    }

    public void setRemoveUnseatListener(RemoveUnseatListener removeUnseatListener) {
        this.removeUnseatListener = removeUnseatListener;
    }

    /**
     * Mirrors removeSeat, but emptiness is judged by amount() being 0. The unseat must already be
     * gone from selectedUnseats for the last removal to drop the block.
     */
    public void removeUnseat(@NotNull SelectedUnseats selectedUnseats, @NotNull TariffCategoryPrice<?> tariffCategoryPrice, @NotNull UnseatInfo unseat) {
        SelectedActionsSeatsPanel panel = selectedUnseatPanels.get(selectedUnseats);

        if (selectedUnseats.amount() == 0) {
            selectedUnseatPanels.remove(selectedUnseats);
            panels.remove(panel);
            revalidate();
            repaint();
        } else {
            panel.removeUnseat(unseat);
        }
    }

    /**
     * The listener check is an assert, so it is enforced only when the JVM runs with assertions
     * enabled. Otherwise this mirrors refreshSeats for unseated selections against a reserve: it
     * clears old unseated blocks and appends one block per event entry.
     */
    public void refreshUnseats(Map<CassaActionEvent, SelectedUnseats> selectedUnseats, @NotNull CassaReserve reserve, @NotNull BigDecimal discountPercent) {
        assert removeUnseatListener != null;
        clearAllUnseats();

        for (Map.Entry<CassaActionEvent, SelectedUnseats> entry : selectedUnseats.entrySet()) {
            boolean fanIdRequired = entry.getKey().isFanIdRequired();
            SelectedUnseats unseats = entry.getValue();
            SelectedActionsSeatsPanel panel = new SelectedActionsSeatsPanel(unseats, reserve, discountPercent, fanIdRequired, removeUnseatListener);
            selectedUnseatPanels.put(unseats, panel);
            panels.add(panel);
        }
    }

    /**
     * Same as the reserve variant, with the headers computed against an order.
     */
    public void refreshUnseats(Map<CassaActionEvent, SelectedUnseats> selectedUnseats, @NotNull CassaOrder order, @NotNull BigDecimal discountPercent) {
        assert removeUnseatListener != null;
        clearAllUnseats();

        for (Map.Entry<CassaActionEvent, SelectedUnseats> entry : selectedUnseats.entrySet()) {
            boolean fanIdRequired = entry.getKey().isFanIdRequired();
            SelectedUnseats unseats = entry.getValue();
            SelectedActionsSeatsPanel panel = new SelectedActionsSeatsPanel(unseats, order, discountPercent, fanIdRequired, removeUnseatListener);
            selectedUnseatPanels.put(unseats, panel);
            panels.add(panel);
        }
    }

    /**
     * Counterpart of clearAllSeats for unseated blocks; seated blocks are left in place.
     */
    public void clearAllUnseats() {
        for (SelectedActionsSeatsPanel panel : selectedUnseatPanels.values()) {
            panels.remove(panel);
        }
        selectedUnseatPanels.clear();
    }

    /**
     * panels is the scroll pane's viewport content, and every block of either kind is added to it
     * as a direct child.
     */
    private JScrollPane scrollPane;
    private JPanel panels;

    /**
     * Keyed by the selection object passed at refresh, so later lookups depend on SelectedSeats
     * equality. Refresh, clear and remove keep it in step with panels' children.
     */
    private final Map<SelectedSeats, SelectedActionsSeatsPanel> selectedSeatPanels;
    private RemoveSeatListener removeSeatListener;

    /**
     * Unseated counterpart of selectedSeatPanels, initialised at declaration rather than in the
     * constructor.
     */
    private final Map<SelectedUnseats, SelectedActionsSeatsPanel> selectedUnseatPanels = new HashMap<>();
    private RemoveUnseatListener removeUnseatListener;
}
