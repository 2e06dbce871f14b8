/*
 * Shows one price category as a row: its name, the tickets still available, a tariff picker with
 * the chosen tariff's price and currency code, and minus/plus buttons around the count selected
 * for that tariff. The constructor builds the tariff choices and wires the handlers. Button clicks
 * go to an UnseatSelectListener, and only its success callback changes the per-tariff counts
 * through increaseQuantity or decreaseQuantity. Each such change moves availability by one the
 * opposite way, refreshes the labels through invalidateText and reports the new availability to
 * the limit listener. Incoming onAvailabilityChanged calls overwrite availability, and setSelected
 * resynchronises the counts from an external map of chosen unseats.
 */
package client.cassa.panels;

import client.cassa.component.WiderDropDownComboBox;
import client.cassa.listeners.CategoryPriceAvailabilityListener;
import client.cassa.listeners.UnseatSelectListener;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;
import client.cassa.utils.IDo;
import client.cassa.utils.RendersUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaCategoryPriceActual;
import server.protocol2.cassa.CassaTariff;

@SuppressWarnings("CodeBlock2Expr")
public class UnseatCategoryPanel extends JPanel implements CategoryPriceAvailabilityListener {
    /**
     * Category this row belongs to. increaseQuantity and decreaseQuantity reject any tariff
     * category whose category price is not equal to it, and its limit id tags every availability
     * report.
     */
    private final @NotNull CassaCategoryPriceActual categoryPriceActual;
    /**
     * Receives the new availability after each count change, with this panel passed as the sender.
     */
    private final @NotNull CategoryPriceAvailabilityListener limitListener;
    /**
     * Selected ticket count per tariff of this category; invalidateText and decreaseQuantity treat
     * a missing key as zero.
     */
    private final @NotNull Map<TariffCategoryPrice<?>, Integer> tariffCategoryQuantityMap;
    /**
     * Tickets still available. It starts from the category's value, drops on each increase, rises
     * on each decrease and can be overwritten by onAvailabilityChanged; increaseQuantity adds
     * nothing while it is zero or below.
     */
    private int availability;
    /**
     * Tariff whose price and count are shown, and the one the plus and minus buttons act on.
     */
    private @NotNull TariffCategoryPrice<?> chosenTariffCategory;

    public UnseatCategoryPanel(
            final @NotNull CassaCategoryPriceActual categoryPriceActual,
            final @NotNull Currency currency,
            final @NotNull UnseatSelectListener unseatSelectListener,
            final @NotNull CategoryPriceAvailabilityListener limitListener) {
        this.categoryPriceActual = categoryPriceActual;
        this.limitListener = limitListener;
        this.availability = categoryPriceActual.getAvailability();
        this.tariffCategoryQuantityMap = new HashMap<>();

        // The components must exist before the labels, combo box and card layout below are
        // touched.
        initComponents();
        currencyLabel.setText(currency.getCurrencyCode());
        //подготовка комбобокса и его обработчика
        final CardLayout tariffLayout = (CardLayout) tariffChoosePanel.getLayout();
        // With tariffs, each one becomes a combo item and the picker card is shown; without any, a
        // tariff-less entry is used and the empty card hides the picker.
        if(!categoryPriceActual.getTariffList().isEmpty()){
            final List<TariffCategoryPrice<?>> tariffCategoryList = new ArrayList<>(categoryPriceActual.getTariffList().size());
            for(final CassaTariff tariff: categoryPriceActual.getTariffList()){
                final TariffCategoryPrice<CassaCategoryPriceActual> tariffCategory = new TariffCategoryPrice<>(categoryPriceActual, tariff);
                tariffCategoryList.add(tariffCategory);
                tariffComboBox.addItem(tariffCategory);
            }
            // Starts on the most expensive tariff: with prices 100 and 150, the 150 entry is
            // chosen. The isEmpty check above keeps Collections.max from being called on an empty
            // list, where it would throw.
            this.chosenTariffCategory = Collections.max(tariffCategoryList, Comparator.comparing(TariffCategoryPrice::getPrice));
            // The selection is set before the item listener is added below, so this first choice
            // triggers no listener call.
            tariffComboBox.setSelectedItem(this.chosenTariffCategory);
            tariffLayout.show(tariffChoosePanel, "tariffChooseCard");
        }else{
            // The null tariff stands for "no tariff"; this entry's price still feeds priceLabel in
            // invalidateText.
            this.chosenTariffCategory = new TariffCategoryPrice<>(categoryPriceActual, null);
            tariffLayout.show(tariffChoosePanel, "emptyCard");
        }
        //настройка рендерера
        tariffComboBox.setRenderer(RendersUtils.<TariffCategoryPrice<?>>create((
                t -> t.getTariff() == null ? "нет тарифа" : t.getTariff().getName())));
        //обработчик выбора нового тарифа
        tariffComboBox.addItemListener(e -> {
            // A combo box also fires DESELECTED for the previous item; only SELECTED updates the
            // chosen tariff and redraws its price and count.
            if(e.getStateChange() == ItemEvent.SELECTED){
                this.chosenTariffCategory = (TariffCategoryPrice<?>) e.getItem();
                invalidateText();
            }
        });
        //обработчик кнопки добавления одного билета на место
        plusButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The listener decides whether a ticket can be added. The count changes only in
                // success, and a failure leaves the panel as it was.
                unseatSelectListener.onAddUnseat(chosenTariffCategory, new IDo() {
                    @Override
                    public void success() {
                        increaseQuantity(chosenTariffCategory);
                    }

                    @Override
                    public void fail() {
                        //ignore
                    }
                });
            }
        });
        //обработчик кнопки удаления одного билета на месте
        minusButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Same pattern as the plus button: decreaseQuantity runs only when the listener
                // reports success.
                unseatSelectListener.onRemoveUnseat(chosenTariffCategory, new IDo() {
                    @Override
                    public void success() {
                        decreaseQuantity(chosenTariffCategory);
                    }

                    @Override
                    public void fail() {
                        //ignore
                    }
                });
            }
        });
        //установка текста
        invalidateText();
    }

    /**
     * Replaces the counts from unseats, a map from tariff category to chosen unseats. With
     * correctAvailability, only tariffs already in the map are updated and availability shifts by
     * each difference. Otherwise the map is rebuilt from this category's entries and availability
     * stays as it is.
     */
    public void setSelected(final @NotNull Map<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats, boolean correctAvailability){
        if(correctAvailability){
            for(final Map.Entry<TariffCategoryPrice<?>, Integer> entry : tariffCategoryQuantityMap.entrySet()){
                final Set<UnseatInfo> unseatInfos = unseats.get(entry.getKey());
                // A tariff absent from unseats is reset to zero.
                final int newQuantity = unseatInfos == null ? 0 : unseatInfos.size();
                // put on a key that already exists leaves the map's structure unchanged, so
                // iterating over its entry set can continue.
                final Integer previousQuantity = tariffCategoryQuantityMap.put(entry.getKey(), newQuantity);
                // Keys come from this same map, so a value is expected; only a stored null reaches
                // this throw.
                if(previousQuantity == null)
                    throw new IllegalStateException("null previous quantity");
                // Example: availability 5, 3 selected before and 1 now gives 5 + 3 - 1 = 7.
                availability += previousQuantity - newQuantity;
                // Reported once per tariff entry, each time with the running total.
                limitListener.onAvailabilityChanged(
                    categoryPriceActual.getCategoryPriceLimitId(),
                    availability,
                    this);
            }
        }else{
            // Clearing first means tariffs absent from unseats end up absent here, which reads as
            // zero.
            tariffCategoryQuantityMap.clear();
            // Only entries whose category price equals this row's category are kept; the rest
            // belong to other rows.
            for(final Map.Entry<TariffCategoryPrice<?>, Set<UnseatInfo>> entry : unseats.entrySet())
                if(categoryPriceActual.equals(entry.getKey().getCategoryPrice()))
                    tariffCategoryQuantityMap.put(entry.getKey(), entry.getValue().size());
        }
        // The labels are refreshed after either branch, even when nothing changed.
        invalidateText();
    }

    /**
     * Adds one ticket of the given tariff only while availability is positive. At zero the call
     * changes nothing and sends no report.
     */
    public void increaseQuantity(final @NotNull TariffCategoryPrice<?> tariffCategory){
        // A tariff from another category must not change this row's counts.
        if (!tariffCategory.getCategoryPrice().equals(categoryPriceActual))
            throw new IllegalStateException("недопустимая тарифная категория");
        if(availability > 0) {
            // The first ticket of a tariff creates its entry with 1.
            tariffCategoryQuantityMap.compute(tariffCategory, (k, v) -> v == null ? 1 : (v + 1));
            availability--;
            invalidateText();
            limitListener.onAvailabilityChanged(
                categoryPriceActual.getCategoryPriceLimitId(),
                availability,
                this);
        }
    }
    /**
     * Removes one ticket of the given tariff if at least one is counted. A missing or zero count
     * leaves everything unchanged, so availability is raised only for a counted ticket.
     */
    public void decreaseQuantity(final @NotNull TariffCategoryPrice<?> tariffCategory){
        if (!tariffCategory.getCategoryPrice().equals(categoryPriceActual))
            throw new IllegalStateException("недопустимая тарифная категория");
        final Integer selectedQuantity = tariffCategoryQuantityMap.get(tariffCategory);
        if(selectedQuantity != null && selectedQuantity > 0){
            // The entry stays in the map at zero rather than being removed.
            tariffCategoryQuantityMap.put(tariffCategory, selectedQuantity - 1);
            availability++;
            invalidateText();
            limitListener.onAvailabilityChanged(
                categoryPriceActual.getCategoryPriceLimitId(),
                availability,
                this);
        }
    }

    /**
     * Rewrites all four labels from the current state. The count shown is that of the chosen
     * tariff only, or 0 when it has no entry.
     */
    private void invalidateText(){
        categoryNameLabel.setText(categoryPriceActual.getName());
        availableSeatsLabel.setText("Доступно билетов: " + availability);
        final Integer selectedQuantity = tariffCategoryQuantityMap.get(chosenTariffCategory);
        selectedAmountLabel.setText((selectedQuantity == null ? 0 : selectedQuantity) + " шт.");
        priceLabel.setText(chosenTariffCategory.getPrice().toString());
    }

    /**
     * Takes the availability sent by another component as the new value. The limit id and sender
     * are ignored, and nothing is reported back to limitListener, so the update does not echo.
     */
    @Override
    public void onAvailabilityChanged(@Nullable Long categoryPriceLimitId, int availability, @NotNull CategoryPriceAvailabilityListener eventSender) {
        this.availability = availability;
        invalidateText();
    }


    /**
     * Builds the row: column 0 holds the category info, tariff picker and price, and column 1
     * holds the minus button, count label and plus button. The category, availability, price,
     * currency and count texts set here are replaced by the constructor and invalidateText.
     */
    private void initComponents() {
        categoryPanel = new JPanel();
        panel1 = new JPanel();
        categoryNameLabel = new JLabel();
        availableSeatsLabel = new JLabel();
        tariffChoosePanel = new JPanel();
        panel3 = new JPanel();
        tariffLabel = new JLabel();
        tariffComboBox = new WiderDropDownComboBox<TariffCategoryPrice<?>>();
        panel6 = new JPanel();
        panel4 = new JPanel();
        priceLabel = new JLabel();
        currencyLabel = new JLabel();
        panel2 = new JPanel();
        minusButton = new JButton();
        selectedAmountLabel = new JLabel();
        plusButton = new JButton();

        //======== this ========
        setPreferredSize(new Dimension(0, 37));
        // A column weight of 1.0 lets the category column take the spare width, while the button
        // column keeps its preferred width.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 0.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

        //======== categoryPanel ========
        {
            categoryPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)categoryPanel.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
            ((GridBagLayout)categoryPanel.getLayout()).rowHeights = new int[] {0, 0};
            ((GridBagLayout)categoryPanel.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0, 1.0E-4};
            ((GridBagLayout)categoryPanel.getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

            //======== panel1 ========
            {
                panel1.setPreferredSize(new Dimension(0, 37));
                panel1.setLayout(new GridBagLayout());
                ((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {0, 0};
                ((GridBagLayout)panel1.getLayout()).rowHeights = new int[] {0, 0, 0};
                ((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
                ((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {0.5, 0.0, 1.0E-4};

                //---- categoryNameLabel ----
                categoryNameLabel.setText("text text text text text text");
                categoryNameLabel.setMinimumSize(new Dimension(0, 16));
                categoryNameLabel.setMaximumSize(new Dimension(0, 16));
                categoryNameLabel.setPreferredSize(new Dimension(0, 16));
                panel1.add(categoryNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- availableSeatsLabel ----
                availableSeatsLabel.setText("\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u0431\u0438\u043b\u0435\u0442\u043e\u0432: 13");
                availableSeatsLabel.setForeground(Color.gray);
                panel1.add(availableSeatsLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            categoryPanel.add(panel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

            //======== tariffChoosePanel ========
            {
                tariffChoosePanel.setMinimumSize(new Dimension(0, 20));
                tariffChoosePanel.setPreferredSize(null);
                // The card names given below must match the ones the constructor passes to show.
                tariffChoosePanel.setLayout(new CardLayout());

                //======== panel3 ========
                {
                    panel3.setLayout(new GridBagLayout());

                    //---- tariffLabel ----
                    tariffLabel.setText("\u0422\u0430\u0440\u0438\u0444:");
                    tariffLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
                    panel3.add(tariffLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 0, 5), 0, 0));

                    //---- tariffComboBox ----
                    tariffComboBox.setMaximumSize(new Dimension(2000, 3200));
                    tariffComboBox.setMinimumSize(new Dimension(99, 20));
                    tariffComboBox.setPreferredSize(new Dimension(120, 20));
                    tariffComboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
                    panel3.add(tariffComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 0, 0), 0, 0));
                }
                tariffChoosePanel.add(panel3, "tariffChooseCard");

                //======== panel6 ========
                {
                    panel6.setLayout(new GridBagLayout());
                }
                tariffChoosePanel.add(panel6, "emptyCard");
            }
            categoryPanel.add(tariffChoosePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 5), 0, 0));

            //======== panel4 ========
            {
                panel4.setLayout(new GridBagLayout());

                //---- priceLabel ----
                priceLabel.setText("100");
                priceLabel.setFont(new Font("Dialog", Font.PLAIN, 16));
                panel4.add(priceLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- currencyLabel ----
                currencyLabel.setText("\u0440\u0443\u0431");
                currencyLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
                panel4.add(currencyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            categoryPanel.add(panel4, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 0, 0), 0, 0));
        }
        // The right inset of 35 keeps a gap between the price and the buttons.
        add(categoryPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 35), 0, 0));

        //======== panel2 ========
        {
            panel2.setLayout(new HorizontalLayout(5));

            //---- minusButton ----
            minusButton.setIcon(new ImageIcon(getClass().getResource("/resources/minus.png")));
            minusButton.setContentAreaFilled(false);
            minusButton.setBorder(null);
            minusButton.setFocusable(false);
            panel2.add(minusButton);

            //---- selectedAmountLabel ----
            selectedAmountLabel.setText("0 \u0448\u0442.");
            selectedAmountLabel.setFont(new Font("Dialog", Font.PLAIN, 16));
            panel2.add(selectedAmountLabel);

            //---- plusButton ----
            plusButton.setIcon(new ImageIcon(getClass().getResource("/resources/plus.png")));
            plusButton.setContentAreaFilled(false);
            plusButton.setBorder(null);
            plusButton.setFocusable(false);
            panel2.add(plusButton);
        }
        add(panel2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * These fields are assigned in initComponents, which the constructor calls before using any of
     * them.
     */
    private JPanel categoryPanel;
    private JPanel panel1;
    private JLabel categoryNameLabel;
    private JLabel availableSeatsLabel;
    private JPanel tariffChoosePanel;
    private JPanel panel3;
    private JLabel tariffLabel;
    private WiderDropDownComboBox<TariffCategoryPrice<?>> tariffComboBox;
    private JPanel panel6;
    private JPanel panel4;
    private JLabel priceLabel;
    private JLabel currencyLabel;
    private JPanel panel2;
    private JButton minusButton;
    private JLabel selectedAmountLabel;
    private JButton plusButton;
}
