/*
 * Keeps the cart's list of selected seats and unseated entries, one SeatPanel or UnseatPanel per
 * entry, stacked in an inner panel with 5-pixel gaps. Two maps tie entries to their panels, seats
 * keyed by SeatInfo and unseats by id, so refresh, removal and removability changes can reach each
 * row. The matching remove listener must be set before any add, or the add throws. clear empties
 * the rows and both maps together.
 */
package client.cassa.panels;

import client.cassa.listeners.RemoveSeatListener;
import client.cassa.listeners.RemoveUnseatListener;
import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;
import client.cassa.model.SelectedUnseats;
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

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeatsPanel extends JPanel {
  private JPanel seatsPanel;
  /**
   * The SeatInfo itself is the key, so the lookup in removeSeat depends on SeatInfo's equals and
   * hashCode.
   */
  private final Map<SeatInfo, SeatPanel> seatPanelMap;
  private RemoveSeatListener removeSeatListener;
  /**
   * printSector is only read when a SeatPanel is built, so changing it does not relabel rows
   * already shown.
   */
  private boolean printSector;
  private final Map<Long, UnseatPanel> unseatPanelMap = new HashMap<>();
  private RemoveUnseatListener removeUnseatListener;

  public SeatsPanel() {
    seatPanelMap = new HashMap<>();
    printSector = false;
    initComponents();
  }

  public void setSeatsRemovable(boolean removable) {
    for (SeatPanel seatPanel : seatPanelMap.values()) {
      seatPanel.setSeatRemovable(removable);
    }
    for (UnseatPanel unseatPanel : unseatPanelMap.values()) {
      unseatPanel.setUnseatRemovable(removable);
    }
  }

  /**
   * Every seat and unseat row recomputes its price from the same two percentages.
   */
  public void refresh(@NotNull BigDecimal discountPercent, @NotNull BigDecimal serviceChargePercent) {
    for (SeatPanel seatPanel : seatPanelMap.values()) {
      seatPanel.refresh(discountPercent, serviceChargePercent);
    }
    for (UnseatPanel unseatPanel : unseatPanelMap.values()) {
      unseatPanel.refresh(discountPercent, serviceChargePercent);
    }
  }

  public void setRemoveSeatListener(RemoveSeatListener removeSeatListener) {
    this.removeSeatListener = removeSeatListener;
  }

  public void addSeat(@NotNull SelectedSeats selectedSeats, @NotNull SeatInfo seatInfo, @NotNull BigDecimal discountPercent) {
    if (removeSeatListener == null) {
      throw new RuntimeException("Remove seat listener not initialized");
    }
    // For seats the fan ID requirement comes from the selection's action event, whereas addUnseat
    // takes it from the caller.
    SeatPanel seatPanel = new SeatPanel(selectedSeats, seatInfo, discountPercent, selectedSeats.getActionEvent().isFanIdRequired(), removeSeatListener, printSector);
    // Adding the same SeatInfo again replaces its map entry, while the earlier panel stays in
    // seatsPanel.
    seatPanelMap.put(seatInfo, seatPanel);
    seatsPanel.add(seatPanel);
    revalidate();
    repaint();
  }

  public void removeSeat(SeatInfo seatInfo) {
    SeatPanel seatPanel = seatPanelMap.get(seatInfo);
    // An unknown seat throws and leaves both the map and the layout untouched.
    if (seatPanel == null) {
      throw new RuntimeException("Not found seat panel");
    } else {
      seatPanelMap.remove(seatInfo);
      seatsPanel.remove(seatPanel);
      revalidate();
      getRootPane().repaint();
    }
  }

  public boolean isPrintSector() {
    return printSector;
  }

  public void setPrintSector(boolean printSector) {
    this.printSector = printSector;
  }

  public void setRemoveUnseatListener(RemoveUnseatListener removeUnseatListener) {
    this.removeUnseatListener = removeUnseatListener;
  }

  public void addUnseat(@NotNull SelectedUnseats selectedUnseats, @NotNull UnseatInfo unseat, @Nullable BigDecimal discountPercent, boolean fanIdRequired) {
    if (removeUnseatListener == null) {
      throw new RuntimeException("Not initialized unseat remove listener");
    }
    UnseatPanel unseatPanel = new UnseatPanel(selectedUnseats, unseat, discountPercent, fanIdRequired, removeUnseatListener);
    unseatPanelMap.put(unseat.getId(), unseatPanel);
    seatsPanel.add(unseatPanel);
    revalidate();
    repaint();
  }

  public void removeUnseat(@NotNull UnseatInfo unseat) {
    // The map entry is taken out through remove's return value; a missing id throws
    // IllegalStateException with the map unchanged.
    UnseatPanel selected = unseatPanelMap.remove(unseat.getId());
    if (selected == null) {
      throw new IllegalStateException("panel not found, seatId=" + unseat);
    } else {
      seatsPanel.remove(selected);
      revalidate();
      getRootPane().repaint();
    }
  }

  public void clear() {
    // Listeners and printSector are kept, so new adds can follow right away.
    seatsPanel.removeAll();
    seatPanelMap.clear();
    unseatPanelMap.clear();
    revalidate();
    repaint();
  }

  private void initComponents() {
    // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
    seatsPanel = new JPanel();

    //======== this ========
    setBackground(Color.white);
    setMaximumSize(new Dimension(0, 32767));
    setPreferredSize(new Dimension(0, 20));
    setLayout(new GridBagLayout());
    ((GridBagLayout) getLayout()).columnWidths = new int[]{0, 0};
    ((GridBagLayout) getLayout()).rowHeights = new int[]{0, 0};
    ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
    ((GridBagLayout) getLayout()).rowWeights = new double[]{1.0, 1.0E-4};

    //======== seatsPanel ========
    {
      seatsPanel.setBackground(Color.white);
      seatsPanel.setLayout(new VerticalLayout(5));
    }
    // seatsPanel fills the single cell that carries weight 1.0 in both column and row with BOTH
    // fill, so the rows span the full width.
    add(seatsPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // JFormDesigner - End of component initialization  //GEN-END:initComponents
  }
}
