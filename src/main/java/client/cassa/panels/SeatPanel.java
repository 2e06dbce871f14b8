/*
 * Displays one selected seat as a cart row: a left column holding the seat description, an
 * optional tariff line and an optional fan ID field, then the price, then a remove button. The
 * constructor builds the widgets through initComponents, fills the labels from SeatInfo and wires
 * the remove button to a RemoveSeatListener. refresh later recomputes the price when the discount
 * or service charge changes. Static helpers build the same label and price texts from a SeatInfo
 * alone, and the static price method does the discount-then-surcharge arithmetic for both the
 * instance and static paths.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.RemoveSeatListener;
import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;
import client.cassa.utils.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeatPanel extends JPanel {
  private JPanel seatTariffPanel;
  private JLabel seatLabel;
  private JLabel priceLabel;
  private JButton removeButton;
  private final boolean printSector;
  @NotNull
  private final SeatInfo seatInfo;
  private final boolean fanIdRequired;
  @Nullable
  private FanIdPanel fanIdPanel;
  /**
   * Not final because refresh replaces it whenever the cart's discount changes.
   */
  @NotNull
  private BigDecimal discountPercent;
  /**
   * Starts at zero, so the first price shown carries the discount only until refresh supplies a
   * service charge.
   */
  @NotNull
  private BigDecimal serviceChargePercent = BigDecimal.ZERO;

  public SeatPanel(@NotNull SelectedSeats selectedSeats, @NotNull SeatInfo seatInfo, @NotNull BigDecimal discountPercent, boolean fanIdRequired, @NotNull RemoveSeatListener removeSeatListener, boolean printSector) {
    super();
    this.seatInfo = seatInfo;
    this.fanIdRequired = fanIdRequired;
    // initComponents must run before the labels are filled, since seatLabel and priceLabel are
    // created there; printSector and discountPercent are assigned after it but before getLabelText
    // and getPriceLabelText read them.
    initComponents();
    this.discountPercent = discountPercent;
    this.printSector = printSector;
    seatLabel.setText(getLabelText());
    priceLabel.setText(getPriceLabelText());

    if (seatInfo.getTariff() != null) {
      JLabel seatTariffLabel = new JLabel(getTariffLabelText());
      seatTariffLabel.setToolTipText(seatInfo.getTariff().getName());
      seatTariffLabel.setFont(seatLabel.getFont());
      // The tariff label copies seatLabel's height but gets zero preferred width, so a long tariff
      // name does not widen the column; the tooltip still carries the full name without the
      // prefix.
      Dimension seatTariffSize = seatLabel.getPreferredSize();
      seatTariffSize.width = 0;
      seatTariffLabel.setPreferredSize(seatTariffSize);
      seatTariffPanel.add(seatTariffLabel);
      seatTariffPanel.invalidate();
    }

    // The fan ID field is stacked below the seat and tariff labels in seatTariffPanel's vertical
    // layout and is pre-filled from the seat's stored fan ID; the field stays null when fan ID is
    // not required.
    if (fanIdRequired) {
      fanIdPanel = new FanIdPanel();
      fanIdPanel.setFanId(seatInfo.getFanId());
      seatTariffPanel.add(fanIdPanel);
      seatTariffPanel.invalidate();
    } else {
      fanIdPanel = null;
    }

    removeButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Clicking only notifies the listener with the seat and its selection; this panel does not
        // remove itself, and taking the row out of the list goes through SeatsPanel.removeSeat.
        removeSeatListener.onRemoveSeat(selectedSeats, seatInfo);
      }
    });
  }

  @Nullable
  private String getTariffLabelText() {
    return getTariffLabelText(seatInfo);
  }

  @Nullable
  public static String getTariffLabelText(@NotNull SeatInfo seatInfo) {
    if (seatInfo.getTariff() == null) {
      return null;
    } else {
      return "Тариф: " + seatInfo.getTariff().getName();
    }
  }

  @NotNull
  private String getPriceLabelText() {
    return price() + " " + Env.cartCurrency;
  }

  /**
   * Uses the nominal price, ignoring any discount or service charge, unlike the instance version,
   * which applies this panel's current percentages.
   */
  @NotNull
  public static String getPriceLabelText(@NotNull SeatInfo seatInfo) {
    return priceNominal(seatInfo) + " " + Env.cartCurrency;
  }

  @NotNull
  private String getLabelText() {
    return getLabelText(printSector, seatInfo);
  }

  @NotNull
  public static String getLabelText(@NotNull SeatInfo seatInfo) {
    return getLabelText(true, seatInfo);
  }

  /**
   * With printSector true the text is "Сектор <sector>, Ряд <row>, место <seat>"; with false only
   * the row and seat part remains.
   */
  @NotNull
  public static String getLabelText(boolean printSector, @NotNull SeatInfo seatInfo) {
    return printSector ? sectorSeatRowString(seatInfo) : seatRowString(seatInfo);
  }

  @NotNull
  private static String seatRowString(@NotNull SeatInfo seatInfo) {
    return "Ряд " + seatInfo.getRow() + ", место " + seatInfo.getSeatNumber();
  }

  @NotNull
  private static String sectorSeatRowString(@NotNull SeatInfo seatInfo) {
    return "Сектор " + seatInfo.getSector() + ", " + seatRowString(seatInfo);
  }

  private BigDecimal price() {
    return price(seatInfo, discountPercent, serviceChargePercent);
  }

  @NotNull
  public static BigDecimal priceNominal(@NotNull SeatInfo seatInfo) {
    return price(seatInfo, BigDecimal.ZERO, BigDecimal.ZERO);
  }

  @NotNull
  public static BigDecimal price(@NotNull SeatInfo seatInfo, @NotNull BigDecimal discountPercent, @NotNull BigDecimal serviceChargePercent) {
    // The base price is the tariff's when a tariff is set, otherwise the category's. The discount
    // is subtracted first, then the service charge is added on the discounted amount, each rounded
    // HALF_UP to the currency's default fraction digits; a zero percent skips its step. Example
    // with two digits: 333.33 with a 15% discount loses 49.9995, rounded to 50.00, giving 283.33;
    // a 10% charge then adds 28.333, rounded to 28.33, giving 311.66.
    BigDecimal price = seatInfo.getTariff() == null ? seatInfo.getCategory().getPrice() : seatInfo.getTariff().getPrice();
    if (discountPercent.compareTo(BigDecimal.ZERO) != 0) {
      price = price.subtract(price.multiply(discountPercent).divide(BigDecimal.valueOf(100), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));
    }
    if (serviceChargePercent.compareTo(BigDecimal.ZERO) != 0) {
      price = price.add(price.multiply(serviceChargePercent).divide(BigDecimal.valueOf(100), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));
    }
    // The result passes through Utils.stripTrailingZerosToPoint before it is returned and shown.
    return Utils.stripTrailingZerosToPoint(price);
  }

  /**
   * Only the price label is updated; the seat, tariff and fan ID texts stay as set in the
   * constructor.
   */
  public void refresh(@NotNull BigDecimal discountPercent, @NotNull BigDecimal serviceChargePercent) {
    this.discountPercent = discountPercent;
    this.serviceChargePercent = serviceChargePercent;
    priceLabel.setText(getPriceLabelText());
  }

  public void setSeatRemovable(boolean removable) {
    removeButton.setVisible(removable);
  }

  private void initComponents() {
    seatTariffPanel = new JPanel();
    seatLabel = new JLabel();
    priceLabel = new JLabel();
    removeButton = new JButton();

    //======== this ========
    setMinimumSize(new Dimension(0, 26));
    setPreferredSize(null);
    setBackground(Color.white);
    // Column 0 takes all extra width (weight 1.0) while the price and remove button keep their own
    // sizes; the trailing zero width and 1.0E-4 weight entries form an empty filler column.
    setLayout(new GridBagLayout());
    ((GridBagLayout) getLayout()).columnWidths = new int[]{0, 0, 0, 0};
    ((GridBagLayout) getLayout()).rowHeights = new int[]{0, 0};
    ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0, 0.0, 0.0, 1.0E-4};
    ((GridBagLayout) getLayout()).rowWeights = new double[]{1.0, 1.0E-4};

    //======== seatTariffPanel ========
    {
      seatTariffPanel.setBackground(Color.white);
      seatTariffPanel.setPreferredSize(null);
      seatTariffPanel.setMinimumSize(new Dimension(0, 26));
      // Caps the stacked seat, tariff and fan ID column at 62 pixels high.
      seatTariffPanel.setMaximumSize(new Dimension(0, 62));
      seatTariffPanel.setLayout(new VerticalLayout());

      //---- seatLabel ----
      seatLabel.setText("text");
      // Masking with ~Font.BOLD clears only the bold bit, keeping any italic style of the default
      // label font.
      seatLabel.setFont(seatLabel.getFont().deriveFont(seatLabel.getFont().getStyle() & ~Font.BOLD));
      seatLabel.setPreferredSize(new Dimension(0, 16));
      seatLabel.setMinimumSize(new Dimension(0, 16));
      seatLabel.setMaximumSize(new Dimension(0, 16));
      seatLabel.setBackground(Color.white);
      seatLabel.setOpaque(true);
      seatTariffPanel.add(seatLabel);
    }
    add(seatTariffPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                new Insets(5, 0, 5, 4), 0, 0));

    //---- priceLabel ----
    priceLabel.setText("100 руб.");
    // The placeholder text set just above is overwritten by getPriceLabelText in the constructor;
    // the 41-pixel minimum width keeps room for short prices.
    priceLabel.setPreferredSize(null);
    priceLabel.setMinimumSize(new Dimension(41, 16));
    priceLabel.setMaximumSize(new Dimension(410000, 16));
    priceLabel.setFont(priceLabel.getFont().deriveFont(priceLabel.getFont().getStyle() & ~Font.BOLD));
    add(priceLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 4), 0, 0));

    //---- removeButton ----
    removeButton.setMaximumSize(new Dimension(0, 15));
    removeButton.setMinimumSize(new Dimension(12, 12));
    removeButton.setPreferredSize(new Dimension(12, 12));
    removeButton.setIcon(new ImageIcon(getClass().getResource("/resources/close.png")));
    removeButton.setBorder(null);
    removeButton.setContentAreaFilled(false);
    removeButton.setMargin(new Insets(0, 0, 0, 0));
    removeButton.setFocusable(false);
    // GridBagConstraints.NONE keeps the button at its 12x12 preferred size instead of stretching
    // it to the row height.
    add(removeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
  }

}
