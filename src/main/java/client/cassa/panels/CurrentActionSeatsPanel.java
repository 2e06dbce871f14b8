/*
 * Shows one action's selection as a card: a bold title line with the action name, a grey line with
 * its show date and time, and below them a SeatsPanel that lists the chosen items. An instance is
 * built either from SelectedSeats with a RemoveSeatListener or from SelectedUnseats with a
 * RemoveUnseatListener. The other model field stays null, so seat calls belong to the first kind
 * of card and unseat calls to the second. Every other public method forwards to the inner
 * SeatsPanel.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.RemoveSeatListener;
import client.cassa.listeners.RemoveUnseatListener;
import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;
import client.cassa.model.SelectedUnseats;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class CurrentActionSeatsPanel extends JPanel{
    /**
     * Set only by the seats constructor and passed along with each added seat; null in a card
     * built from SelectedUnseats.
     */
    private SelectedSeats selectedSeats;
    /**
     * Set only by the unseats constructor; null in a card built from SelectedSeats.
     */
    private SelectedUnseats selectedUnseats;

    public CurrentActionSeatsPanel(SelectedSeats selectedSeats, RemoveSeatListener removeSeatListener) {
        this.selectedSeats = selectedSeats;
        // initComponents must run before the next lines, because it creates seatsPanel and both
        // labels that they use; the placeholder label texts set there are overwritten here.
        initComponents();
        seatsPanel.setRemoveSeatListener(removeSeatListener);
        actionTitleLabel.setText(selectedSeats.getAction().getName());
        LocalDateTime showTime = selectedSeats.getActionEvent().getShowTime();
        // The label joins the event date and the event time with " - ", each formatted by the
        // shared formatters in Env, so changing those formatters changes every card.
        dateLabel.setText(
                showTime.format(Env.eventDateFormatter) + " - " + showTime.format(Env.eventTimeFormatter));
    }

    public void addSeat(@NotNull SeatInfo seatInfo) {
        // The stored SelectedSeats goes along with each seat, and the third argument is always
        // BigDecimal.ZERO here.
        seatsPanel.addSeat(selectedSeats, seatInfo, BigDecimal.ZERO);
    }

    public void removeSeat(SeatInfo seatInfo) {
        seatsPanel.removeSeat(seatInfo);
    }

    public boolean isPrintSector() {
        return seatsPanel.isPrintSector();
    }

    public void setPrintSector(boolean printSector) {
        seatsPanel.setPrintSector(printSector);
    }

    public void setSeatsRemovable(boolean isRemovable) {
        seatsPanel.setSeatsRemovable(isRemovable);
    }

    public CurrentActionSeatsPanel(SelectedUnseats selectedUnseats, RemoveUnseatListener removeUnseatListener) {
        // Here initComponents runs before the model is stored; the order is harmless because
        // initComponents reads neither model field.
        initComponents();
        this.selectedUnseats = selectedUnseats;
        seatsPanel.setRemoveUnseatListener(removeUnseatListener);
        actionTitleLabel.setText(selectedUnseats.getAction().getName());
        LocalDateTime showTime = selectedUnseats.getActionEvent().getShowTime();
        dateLabel.setText(
                showTime.format(Env.eventDateFormatter) + " - " + showTime.format(Env.eventTimeFormatter));
    }

    public void addUnseat(@NotNull UnseatInfo unseat, boolean fanIdRequired) {
        // fanIdRequired is decided by the caller and passed straight through, together with the
        // stored SelectedUnseats and a BigDecimal.ZERO third argument.
        seatsPanel.addUnseat(selectedUnseats, unseat, BigDecimal.ZERO, fanIdRequired);
    }

    public void removeUnseat(@NotNull TariffCategoryPrice<?> categoryPrice, @NotNull UnseatInfo unseat) {
        // categoryPrice is not passed on; only unseat reaches the inner panel.
        seatsPanel.removeUnseat(unseat);
    }

    public void refresh(@NotNull BigDecimal discountPercent, @NotNull BigDecimal serviceChargePercent) {
        // Both percentages are forwarded unchanged to the inner panel.
        seatsPanel.refresh(discountPercent, serviceChargePercent);
    }

    public void clear() {
        seatsPanel.clear();
    }

    // GEN-BEGIN:initComponents
    private void initComponents() {
        actionTitleLabel = new JLabel();
        dateLabel = new JLabel();
        seatsPanel = new SeatsPanel();

        //======== this ========
        setBackground(Color.white);
        setPreferredSize(null);
        // The layout keeps this card at least 171 pixels tall when it sizes it down to minimum
        // sizes.
        setMinimumSize(new Dimension(20, 171));
        // One column with weight 1.0, so the card stretches to the container width. Of rows 0 to
        // 2, only row 2 (the seats list) gets weight, so any extra height goes to it and the two
        // labels keep their fixed heights.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0, 1.0E-4};

        //---- actionTitleLabel ----
        actionTitleLabel.setText("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0444\u0438\u043b\u044c\u043c\u0430");
        // A zero width in all three sizes lets the GridBag column, not the text length, decide the
        // label width, while the height stays at 25 pixels.
        actionTitleLabel.setMaximumSize(new Dimension(0, 25));
        actionTitleLabel.setMinimumSize(new Dimension(0, 25));
        actionTitleLabel.setPreferredSize(new Dimension(0, 25));
        actionTitleLabel.setFont(new Font("Dialog", Font.BOLD, 20));
        add(actionTitleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- dateLabel ----
        dateLabel.setText("\u0434\u0430\u0442\u0430");
        // Same zero-width sizing as the title, with a fixed height of 16 pixels.
        dateLabel.setMaximumSize(new Dimension(0, 16));
        dateLabel.setMinimumSize(new Dimension(0, 16));
        dateLabel.setPreferredSize(new Dimension(0, 16));
        dateLabel.setForeground(new Color(153, 153, 153));
        dateLabel.setBackground(Color.darkGray);
        add(dateLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- seatsPanel ----
        seatsPanel.setPreferredSize(null);
        // The constraint weights are 0.0, but the layout's rowWeights value of 1.0 for row 2 still
        // hands this row the spare height, and fill BOTH makes the panel use it.
        add(seatsPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }
    // GEN-END:initComponents

    // GEN-BEGIN:variables
    private JLabel actionTitleLabel;
    private JLabel dateLabel;
    /**
     * Receives every seat and unseat operation, and every listener, that this card is given.
     */
    private SeatsPanel seatsPanel;
    // GEN-END:variables

}
