/*
 * Builds one row of a ticket-cashier cart for a single unseated ticket: a left column with the
 * category/tariff label, an optional tariff line and an optional fan-ID panel, then a price label
 * and a remove button. The constructor lays out the widgets through initComponents, fills the
 * labels and wires the remove button to a RemoveUnseatListener. The static price and label helpers
 * compute the displayed amount from a TariffCategoryPrice, and the instance versions feed them
 * this row's discount and service-charge percentages. Calling refresh later swaps those
 * percentages and re-renders both labels.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.RemoveUnseatListener;
import client.cassa.model.SelectedUnseats;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;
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

public class UnseatPanel extends JPanel {

    private JPanel seatTariffPanel;
    private JLabel seatLabel;
    private JLabel priceLabel;
    private JButton removeButton;

    private final UnseatInfo unseat;

    /**
     * Set only when the constructor is told a fan ID is required; null otherwise.
     */
    @Nullable
    private FanIdPanel fanIdPanel;

    @NotNull
    private BigDecimal discountPercent;
    @NotNull
    private BigDecimal serviceChargePercent = BigDecimal.ZERO;

    public UnseatPanel(@NotNull final SelectedUnseats selectedUnseats,
                       @NotNull UnseatInfo unseat,
                       @Nullable BigDecimal discountPercent,
                       boolean fanIdRequired,
                       @NotNull final RemoveUnseatListener removeUnseatListener) {
        super();
        this.unseat = unseat;
        // A null discount is stored as zero, so the price helpers never receive null.
        this.discountPercent = discountPercent == null ? BigDecimal.ZERO : discountPercent;
        // initComponents must run first because every widget field is created there; the text
        // setters below would hit null fields otherwise.
        initComponents();
        seatLabel.setText(getLabelText());
        priceLabel.setText(getPriceLabelText());
        // The extra tariff line shows only for tariff-based prices; its tooltip carries the bare
        // tariff name, and it reuses the seat label's font for a consistent look.
        if (unseat.getTariffCategoryPrice().getTariff() != null) {
            final JLabel seatTariffLabel = new JLabel(getTariffLabelText());
            seatTariffLabel.setToolTipText(unseat.getTariffCategoryPrice().getTariff().getName());
            seatTariffLabel.setFont(seatLabel.getFont());
            final Dimension seatTariffSize = seatLabel.getPreferredSize();
            // Zero preferred width with the seat label's height keeps a long tariff name from
            // widening the left column; only the height drives the layout.
            seatTariffSize.width = 0;
            seatTariffLabel.setPreferredSize(seatTariffSize);
            seatTariffPanel.add(seatTariffLabel);
            // The panel gains children after layout, so it is marked invalid to be re-laid out on
            // the next validation pass.
            seatTariffPanel.invalidate();
        }
        if (fanIdRequired) {
            fanIdPanel = new FanIdPanel();
            fanIdPanel.setFanId(unseat.getFanId());
            seatTariffPanel.add(fanIdPanel);
            seatTariffPanel.invalidate();
        } else {
            fanIdPanel = null;
        }
        // A mouse listener rather than an action listener, so only real clicks (press and release
        // on the button) trigger removal.
        removeButton.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                removeUnseatListener.onUnseatRemove(selectedUnseats, unseat.getTariffCategoryPrice(), unseat);
            }
        });
    }

    @Nullable
    private String getTariffLabelText() {
        return getTariffLabelText(unseat.getTariffCategoryPrice());
    }

    @Nullable
    public static String getTariffLabelText(@NotNull final TariffCategoryPrice<?> tariffCategory) {
        if (tariffCategory.getTariff() == null) {
            return null;
        }
        return "Тариф: " + tariffCategory.getTariff().getName();
    }

    @NotNull
    private String getPriceLabelText() {
        // Unlike the static form, this uses the row's current discount and service charge.
        return price() + " " + Env.cartCurrency;
    }

    @NotNull
    public static String getPriceLabelText(@NotNull final TariffCategoryPrice<?> tariffCategory) {
        // This form always uses zero discount and zero service charge, so it shows the nominal
        // price.
        return price(tariffCategory) + " " + Env.cartCurrency;
    }

    @NotNull
    public String getLabelText() {
        return getLabelText(unseat.getTariffCategoryPrice(), discountPercent, serviceChargePercent);
    }

    @NotNull
    public static String getLabelText(@NotNull TariffCategoryPrice<?> tariffCategory) {
        return getLabelText(tariffCategory, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    @NotNull
    public static String getLabelText(@NotNull TariffCategoryPrice<?> tariffCategory,
                                      @NotNull BigDecimal discountPercent, @NotNull BigDecimal serviceChargePercent) {
        // The tariff name is appended after a comma only when a tariff exists; the price uses the
        // given percentages.
        return tariffCategory.getCategoryPrice().getName()
                + (tariffCategory.getTariff() == null ? "" : ", " + tariffCategory.getTariff().getName()) + " - "
                + price(tariffCategory, discountPercent, serviceChargePercent) + " " + Env.cartCurrency;
    }

    @NotNull
    private BigDecimal price() {
        return price(unseat.getTariffCategoryPrice(), discountPercent, serviceChargePercent);
    }

    @NotNull
    public static BigDecimal price(@NotNull final TariffCategoryPrice<?> tariffCategory) {
        return price(tariffCategory, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    @NotNull
    public static BigDecimal price(@NotNull final TariffCategoryPrice<?> tariffCategory, @NotNull BigDecimal discountPercent,
                                   @NotNull BigDecimal serviceChargePercent) {
        // A tariff's own price takes precedence over the category price when present.
        BigDecimal price = tariffCategory.getTariff() == null ? tariffCategory.getCategoryPrice().getPrice()
                : tariffCategory.getTariff().getPrice();
        // compareTo is used rather than equals so a zero with any scale, such as 0.00, also skips
        // the step; a skipped step leaves the base price's scale untouched.
        if (discountPercent.compareTo(BigDecimal.ZERO) != 0) {
            // The discount is rounded half-up to the currency's default fraction digits before
            // subtracting. Example with two fraction digits: 1000 at 10% gives 1000*10/100 =
            // 100.00, leaving 900.00.
            price = price.subtract(price.multiply(discountPercent)
                    .divide(BigDecimal.valueOf(100), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));
        }
        // The service charge is applied after the discount, so it is a percentage of the
        // discounted price: 900.00 at 5% adds 45.00, giving 945.00.
        if (serviceChargePercent.compareTo(BigDecimal.ZERO) != 0) {
            price = price.add(price.multiply(serviceChargePercent)
                    .divide(BigDecimal.valueOf(100), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));
        }
        return Utils.stripTrailingZerosToPoint(price);
    }

    /**
     * The seat label and the price label both show the price with the new percentages.
     */
    public void refresh(@NotNull BigDecimal discountPercent, @NotNull BigDecimal serviceChargePercent) {
        this.discountPercent = discountPercent;
        this.serviceChargePercent = serviceChargePercent;
        seatLabel.setText(getLabelText());
        priceLabel.setText(getPriceLabelText());
    }

    public void setUnseatRemovable(final boolean removable) {
        // The button only hides; its column stays in the GridBag layout.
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
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

        //======== seatTariffPanel ========
        {
            seatTariffPanel.setBackground(Color.white);
            seatTariffPanel.setPreferredSize(null);
            seatTariffPanel.setMinimumSize(new Dimension(0, 26));
            // A maximum height caps the left column when both the tariff line and fan-ID panel are
            // added.
            seatTariffPanel.setMaximumSize(new Dimension(0, 62));
            seatTariffPanel.setLayout(new VerticalLayout());

            //---- seatLabel ----
            seatLabel.setText("text");
            // Clears only the bold bit of the inherited style, keeping any italic setting.
            seatLabel.setFont(seatLabel.getFont().deriveFont(seatLabel.getFont().getStyle() & ~Font.BOLD));
            seatLabel.setPreferredSize(new Dimension(0, 16));
            seatLabel.setMinimumSize(new Dimension(0, 16));
            seatLabel.setMaximumSize(new Dimension(0, 16));
            seatLabel.setBackground(Color.white);
            seatLabel.setOpaque(true);
            seatTariffPanel.add(seatLabel);
        }
        // The left column fills its cell both ways; the right inset spaces it from the price.
        add(seatTariffPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(5, 0, 5, 4), 0, 0));

        //---- priceLabel ----
        priceLabel.setText("100 руб.");
        priceLabel.setPreferredSize(null);
        // The minimum width keeps short prices from collapsing the price column.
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
        // The icon must be on the classpath; getResource returns null otherwise and building the
        // ImageIcon fails, so construction of the panel fails too.
        removeButton.setIcon(new ImageIcon(getClass().getResource("/resources/close.png")));
        // No border, fill or margin lets the 12x12 icon render as a bare glyph.
        removeButton.setBorder(null);
        removeButton.setContentAreaFilled(false);
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        removeButton.setFocusable(false);
        // Fill NONE keeps the button at its 12x12 preferred size instead of stretching to the row
        // height.
        add(removeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    }
}
