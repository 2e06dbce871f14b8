/*
 * Builds one block of the selection list: a header panel on top, refreshed from the selection with
 * an order or reserve and a discount, and a list panel below with one row per selected seat or
 * unseated place. The four constructors differ only in whether the selection is seated
 * (SelectedSeats) or unseated (SelectedUnseats) and whether the header is computed against a
 * CassaOrder or a CassaReserve. Each one calls initComponents first, so both child panels exist
 * before the listener is set and rows are added. Later removals and the removable flag go straight
 * to the inner list panel.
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
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;

public class SelectedActionsSeatsPanel extends JPanel {

    /**
     * Stacks two rows in one column. Row 0 has weight 0, so the header keeps its preferred height,
     * with a 5-pixel gap below it. Row 1 has weight 1.0, so all extra vertical space goes to the
     * seat list. The column weight of 1.0 stretches both rows to full width.
     */
    private void initComponents() {
        selectedActionPanel = new SelectedActionPanel();
        seatsPanel = new SeatsPanel();

        setBackground(Color.white);
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout) getLayout()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout) getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout) getLayout()).rowWeights = new double[] {0.0, 1.0, 1.0E-4};
        add(selectedActionPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        //---- seatsPanel ----
        seatsPanel.setPreferredSize(null);
        add(seatsPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setSeatsRemovable(boolean removable) {
        seatsPanel.setSeatsRemovable(removable);
    }

    /**
     * Seated variant for an order. It turns on sector printing and installs the seat listener
     * before any row exists. It then adds one row per seat, in the order getSeats returns them,
     * and finally refreshes the header from the same selection and discount.
     */
    public SelectedActionsSeatsPanel(SelectedSeats seats, @NotNull CassaOrder order,BigDecimal discountPercent, boolean fanIdRequired, RemoveSeatListener removeSeatListener) {
        initComponents();

        seatsPanel.setPrintSector(true);
        seatsPanel.setRemoveSeatListener(removeSeatListener);

        for (SeatInfo seatInfo : seats.getSeats()) {
            seatsPanel.addSeat(seats, seatInfo, discountPercent);
        }

        selectedActionPanel.refresh(seats, order, discountPercent);
    }

    /**
     * Same steps as the order variant, except that the header is refreshed against a reserve.
     */
    public SelectedActionsSeatsPanel(SelectedSeats seats, @NotNull CassaReserve reserve, BigDecimal discountPercent, boolean fanIdRequired, RemoveSeatListener removeSeatListener) {
        initComponents();

        seatsPanel.setPrintSector(true);
        seatsPanel.setRemoveSeatListener(removeSeatListener);

        for (SeatInfo seatInfo : seats.getSeats()) {
            seatsPanel.addSeat(seats, seatInfo, discountPercent);
        }

        selectedActionPanel.refresh(seats, reserve, discountPercent);
    }

    public void removeSeat(SeatInfo seatInfo) {
        seatsPanel.removeSeat(seatInfo);
    }

    /**
     * Unseated variant. Sector printing is left at the list panel's default and only the unseat
     * listener is set. Rows are built by createSeatsPanel, which also passes fanIdRequired to
     * every row.
     */
    public SelectedActionsSeatsPanel(@NotNull SelectedUnseats selectedUnseats, @NotNull CassaReserve reserve, @NotNull BigDecimal discountPercent,
                                     boolean fanIdRequired, @NotNull RemoveUnseatListener removeUnseatListener) {
        initComponents();

        seatsPanel.setRemoveUnseatListener(removeUnseatListener);

        createSeatsPanel(selectedUnseats, discountPercent, fanIdRequired);
        selectedActionPanel.refresh(selectedUnseats, reserve, discountPercent);
    }

    public SelectedActionsSeatsPanel(@NotNull SelectedUnseats selectedUnseats, @NotNull CassaOrder order, @NotNull BigDecimal discountPercent,
                                     boolean fanIdRequired, @NotNull RemoveUnseatListener removeUnseatListener) {
        initComponents();

        seatsPanel.setRemoveUnseatListener(removeUnseatListener);

        createSeatsPanel(selectedUnseats, discountPercent, fanIdRequired);
        selectedActionPanel.refresh(selectedUnseats, order, discountPercent);
    }

    /**
     * Flattens the tariff-category map into rows: each UnseatInfo in each category's set becomes
     * one row. For example, two categories holding 3 and 1 places give 4 rows. Row order follows
     * the iteration order of the map and of each set.
     */
    private void createSeatsPanel(@NotNull SelectedUnseats selectedUnseats, @NotNull BigDecimal discountPercent, boolean fanIdRequired) {
        Map<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats = selectedUnseats.getUnseats();
        for (Map.Entry<TariffCategoryPrice<?>, Set<UnseatInfo>> entry : unseats.entrySet()) {
            Set<UnseatInfo> unseatSet = entry.getValue();
            for (UnseatInfo unseat : unseatSet) {
                seatsPanel.addUnseat(selectedUnseats, unseat, discountPercent, fanIdRequired);
            }
        }
    }

    /**
     * Only removes the row from the list panel; the header is not refreshed here.
     */
    public void removeUnseat(@NotNull UnseatInfo unseat) {
        seatsPanel.removeUnseat(unseat);
    }

    /**
     * Both children are created in initComponents, so any new constructor must call it before
     * using them.
     */
    private SelectedActionPanel selectedActionPanel;
    private SeatsPanel seatsPanel;
}
