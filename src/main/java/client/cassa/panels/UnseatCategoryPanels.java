/*
 * Stacks one UnseatCategoryPanel per price category in a vertical scrolling list and serves as
 * their shared availability listener. createRepresentation rebuilds the rows and needs
 * setUnseatSelectListener to be called first. setSelected and the increase and decrease methods
 * forward to the row keyed by category price. When a row reports a new availability, the value is
 * passed on to the other rows that share its limit id.
 */
package client.cassa.panels;

import client.cassa.listeners.CategoryPriceAvailabilityListener;
import client.cassa.listeners.UnseatSelectListener;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaCategoryPriceActual;

public class UnseatCategoryPanels extends JPanel implements CategoryPriceAvailabilityListener {
    /**
     * Row for each category, filled by createRepresentation; lookups use the category price of a
     * tariff category.
     */
    private final Map<CassaCategoryPriceActual, UnseatCategoryPanel> panelsMap;
    private UnseatSelectListener unseatSelectListener;
    private List<CassaCategoryPriceActual> categorieList;

    public UnseatCategoryPanels() {
        initComponents();
        this.panelsMap = new HashMap<>();
        // Scrolls 15 pixels per unit step instead of the small default.
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);
    }

    public void setUnseatSelectListener(UnseatSelectListener unseatSelectListener) {
        this.unseatSelectListener = unseatSelectListener;
    }

    public void createRepresentation(final  @NotNull List<CassaCategoryPriceActual> categorieList,
                                        final @NotNull Currency currency){
        // Every row receives the listener, so it has to be set before rows are built; this check
        // runs only with assertions enabled.
        assert unseatSelectListener != null;
        this.categorieList = categorieList;

        // Old rows are dropped from both the map and the holder, so repeated calls do not stack
        // rows.
        panelsMap.clear();
        panelsHolderPanel.removeAll();
        for(final CassaCategoryPriceActual category : categorieList){
            // This container is each row's limit listener, so row changes come back through
            // onAvailabilityChanged.
            final UnseatCategoryPanel unseatCategoryPanel = new UnseatCategoryPanel(category, currency, unseatSelectListener, this);
            panelsMap.put(category, unseatCategoryPanel);
            panelsHolderPanel.add(unseatCategoryPanel);
        }
        // Children changed, so the layout is redone and the rows are redrawn.
        revalidate();
        repaint();
    }
    public void setSelected(final @NotNull Map<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats, boolean correctAvailability){
        for(final Map.Entry<CassaCategoryPriceActual, UnseatCategoryPanel> entry: panelsMap.entrySet()){
            if(entry.getValue() == null)
                throw new IllegalStateException("null category panel");
            entry.getValue().setSelected(unseats, correctAvailability);
        }
    }
    public void decreaseUnseatAmount(final @NotNull TariffCategoryPrice<?> tariffCategoryPrice){
        // A tariff whose category has no row is ignored; the same holds in increaseUnseatAmount.
        UnseatCategoryPanel unseatCategoryPanel = panelsMap.get(tariffCategoryPrice.getCategoryPrice());
        if(unseatCategoryPanel != null)
            unseatCategoryPanel.decreaseQuantity(tariffCategoryPrice);
    }
    public void increaseUnseatAmount(final @NotNull TariffCategoryPrice<?> tariffCategory){
        UnseatCategoryPanel unseatCategoryPanel = panelsMap.get(tariffCategory.getCategoryPrice());
        if(unseatCategoryPanel != null)
            unseatCategoryPanel.increaseQuantity(tariffCategory);
    }
    @Override
    public void onAvailabilityChanged(@Nullable Long categoryPriceLimitId, int availability, @NotNull CategoryPriceAvailabilityListener eventSender) {
        // Without a limit id, no other row is tied to the sender, so nothing is passed on.
        if(categoryPriceLimitId == null)
            return;
        for(Map.Entry<CassaCategoryPriceActual, UnseatCategoryPanel> entry : panelsMap.entrySet()){
            // Rows sharing the limit receive the value; the sender is skipped because it already
            // holds it.
            if(categoryPriceLimitId.equals(entry.getKey().getCategoryPriceLimitId()) && eventSender != entry.getValue())
                entry.getValue().onAvailabilityChanged(null, availability, this);
        }
    }

    private void initComponents() {
        scrollPane = new JScrollPane();
        panelsHolderPanel = new JPanel();

        //======== this ========
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

        //======== scrollPane ========
        {
            scrollPane.setBorder(null);

            //======== panelsHolderPanel ========
            {
                panelsHolderPanel.setLayout(new VerticalLayout(15));
            }
            scrollPane.setViewportView(panelsHolderPanel);
        }
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JScrollPane scrollPane;
    private JPanel panelsHolderPanel;
}
