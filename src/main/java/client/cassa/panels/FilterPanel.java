/*
 * A one-row Swing filter bar for a list of actions, holding kind, venue and city combo boxes, a
 * date picker and a search field. refresh refills the boxes from sets supplied by the caller while
 * their item listeners are detached, then resets the date to today. A change to the kind, venue,
 * date or search text calls the FilterChangeListener with a fresh predicate from getValidator. A
 * city selection goes to the CityFilterChangeListener on its own. The listeners are wired in the
 * constructor but read fields that init sets, so init has to run before the user can touch a
 * control.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.CityFilterChangeListener;
import client.cassa.listeners.FilterChangeListener;
import client.cassa.utils.RendersUtils;
import client.cassa.utils.StringMapper;

import com.github.lgooddatepicker.components.DatePicker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.common.KindObj;

public class FilterPanel extends JPanel {
    private JComboBox<KindObj> kindsComboBox;
    private JComboBox<CassaVenue> venuesComboBox;
    private JComboBox<CassaCity> citiesComboBox;
    private JLabel label6;
    private DatePicker datePicker;
    private JLabel labelSearch;
    private JTextField searchTextField;

    /**
     * Stores the two callbacks that the listeners from initListeners call; until this runs those
     * fields are null.
     */
    public void init(
        @NotNull FilterChangeListener filterChangeListener,
        @NotNull CityFilterChangeListener cityFilterChangeListener
    ) {
        this.filterChangeListener = filterChangeListener;
        this.cityFilterChangeListener = cityFilterChangeListener;
    }

    /**
     * Replaces the contents of every box and sets the date to today; the caller passes the full
     * sets each time, and nothing is merged with earlier contents.
     */
    public void refresh(
        @NotNull Set<KindObj> kindSet,
        @NotNull Set<CassaVenue> venueSet,
        @NotNull Set<CassaCity> citySet,
        @Nullable CassaCity selectedCity
    ) {
        initValues(kindSet, venueSet, citySet, selectedCity);
    }

    /**
     * The components must exist before renderers and listeners are attached to them, hence this
     * order.
     */
    public FilterPanel() {
        initComponents();
        initRenders();
        initListeners();
    }

    /**
     * Reads the current kind, venue, search text and date once, so the returned predicate keeps
     * filtering by these values even if the controls change later; every change builds a new one.
     */
    public FilterChangeListener.ActionValidator getValidator() {
        KindObj kindFilter = (KindObj) kindsComboBox.getSelectedItem();
        CassaVenue venueFilter = (CassaVenue) venuesComboBox.getSelectedItem();
        String searchText = unify(searchTextField.getText());
        LocalDate date = datePicker.getDate();
        return actionActual -> {
            // This is a reference comparison: only the exact defKind instance, which refreshKinds
            // places first in the box, means any kind; any other kind is matched by id.
            if (kindFilter != defKind) {
                if (actionActual.getKind().getId() != kindFilter.getId()) return false;
            }
            if (venueFilter != defVenue) {
                // An action passes if any of its events is at the chosen venue, e.g. an action
                // with events at venues 3 and 7 passes a filter on venue 7.
                Set<Long> venueIdSet = new HashSet<>();
                for (CassaActionEventActual actionEventActual : actionActual.getActionEventList()) {
                    venueIdSet.add(actionEventActual.getVenue().getId());
                }
                if (!venueIdSet.contains(venueFilter.getId())) return false;
            }
            // Empty search text keeps every action.
            if (!searchText.isEmpty()) {
                String actionName = unify(actionActual.getName());
                boolean containsText = contains(actionName, searchText);
                if (!containsText) return false;
            }
            // Actions whose last event falls on the picked day or later are kept. For example,
            // with the picked date 10.05 an action ending 10.05 passes and one ending 09.05 is
            // dropped.
            ZonedDateTime pickedStartOfDay = ZonedDateTime.of(date, LocalTime.of(0, 0), Env.zoneId);
            return !actionActual.getLastActionEventDate().atStartOfDay().isBefore(pickedStartOfDay.toLocalDateTime());
        };
    }

    /**
     * Lower-cases the text and folds ё into е, so the query and the name are compared in one form,
     * e.g. "Ёлка" becomes "елка".
     */
    @NotNull
    private String unify(@NotNull String word) {
        return word.toLowerCase().replace('ё', 'е');
    }

    /**
     * Matches the query as a prefix of each space-separated word of the name: for the name
     * "большой концерт" the query "конц" matches but "церт" does not, and a query containing a
     * space matches no word.
     */
    private boolean contains(@NotNull String actionName, @NotNull String searchText) {
        String[] words = actionName.split(" +");
        for (String word : words) {
            if (word.startsWith(searchText)) return true;
        }
        return false;
    }

    /**
     * Venues and cities are shown with their id in brackets, e.g. "[12] name", and kinds by name
     * alone.
     */
    private void initRenders() {
        kindsComboBox.setRenderer(RendersUtils.create(new StringMapper<KindObj>() {
            @Override
            public String map(KindObj kindFilter) {
                return kindFilter.getName();
            }
        }, "Нет представлений"));
        venuesComboBox.setRenderer(RendersUtils.create(new StringMapper<CassaVenue>() {
            @Override
            public String map(CassaVenue venue) {
                return "[" + venue.getId() + "] " + venue.getName();
            }
        }, "Нет мест проведения"));
        citiesComboBox.setRenderer(RendersUtils.create(new StringMapper<CassaCity>() {
            @Override
            public String map(CassaCity city) {
                return "[" + city.getId() + "] " + city.getName();
            }
        }, "Нет городов"));
    }

    private void initListeners() {
        // City changes go to their own listener and, unlike the other filters, do not produce a
        // validator.
        citiesComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                CassaCity city = (CassaCity) citiesComboBox.getSelectedItem();
                cityFilterChangeListener.onChange(city);
            }
        });
        // An ItemListener hears both the deselected and the newly selected item; acting only on
        // SELECTED sends one notification per change.
        final ItemListener comboBoxNotifier = e -> {
            if (e != null && e.getStateChange() == ItemEvent.SELECTED) {
                filterChangeListener.onChange(getValidator());
            }
        };
        venuesComboBox.addItemListener(comboBoxNotifier);
        kindsComboBox.addItemListener(comboBoxNotifier);

        // The picker reports other properties too; only a change of "date" rebuilds the filter.
        datePicker.addPropertyChangeListener(e -> {
            //noinspection ConstantConditions
            if ("date".equals(e.getPropertyName())) {
                filterChangeListener.onChange(getValidator());
            }
        });

        // Every edit of the text, whether typed or removed, re-filters immediately.
        searchTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filterChangeListener.onChange(getValidator());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filterChangeListener.onChange(getValidator());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                filterChangeListener.onChange(getValidator());
            }
        });
    }

    private void initValues(
        @NotNull Set<KindObj> kindSet,
        @NotNull Set<CassaVenue> venueSet,
        @NotNull Set<CassaCity> citySet,
        @Nullable CassaCity selectedCity
    ) {
        // The boxes are refilled before the date is set, so the date listener, if it fires, reads
        // the new selections.
        refreshKinds(kindSet);
        refreshCities(citySet, selectedCity);
        refreshVenues(venueSet);
        datePicker.setDate(LocalDate.now());
    }

    /**
     * These sentinel entries mean "any"; getValidator recognises them by reference, not by their
     * ids.
     */
    private final CassaVenue defVenue = new CassaVenue(0L, "Место: любое", "Адрес: любой", new CassaCity(-1L, "Неизвестно"));
    private final KindObj defKind = new KindObj(-1, "Представление: любое");

    private void refreshKinds(@NotNull Set<KindObj> kindList) {
        ItemListener[] itemListeners = kindsComboBox.getItemListeners();
        removeListeners(kindsComboBox, itemListeners);
        kindsComboBox.removeAllItems();
        // With no kinds the box stays empty, without even the any-kind entry; otherwise the first
        // addItem into the empty box selects defKind.
        if (!kindList.isEmpty()) {
            kindsComboBox.addItem(defKind);
            for (KindObj kind : kindList) {
                kindsComboBox.addItem(kind);
            }
        }
        addListeners(kindsComboBox, itemListeners);
    }

    /**
     * The first city added becomes selected, and selectedCity replaces it only if the box holds an
     * equal item; cities get no "any" entry.
     */
    private void refreshCities(@NotNull Set<CassaCity> citySet, @Nullable CassaCity selectedCity) {
        ItemListener[] itemListeners = citiesComboBox.getItemListeners();
        removeListeners(citiesComboBox, itemListeners);
        citiesComboBox.removeAllItems();
        if (!citySet.isEmpty()) {
            for (CassaCity city : citySet) {
                citiesComboBox.addItem(city);
            }
            if (selectedCity != null) {
                citiesComboBox.setSelectedItem(selectedCity);
            }
        }
        // Because the listeners are re-attached after the selection is set, the city listener is
        // not told about this refill.
        addListeners(citiesComboBox, itemListeners);
    }

    private void refreshVenues(@NotNull Set<CassaVenue> venueList) {
        ItemListener[] itemListeners = venuesComboBox.getItemListeners();
        removeListeners(venuesComboBox, itemListeners);
        venuesComboBox.removeAllItems();
        if (!venueList.isEmpty()) {
            venuesComboBox.addItem(defVenue);
            for (CassaVenue venue : venueList) {
                venuesComboBox.addItem(venue);
            }
        }
        addListeners(venuesComboBox, itemListeners);
    }

    // listeners are detached while a combo box is refilled so no change events fire
    private void removeListeners(JComboBox<?> comboBox, ItemListener[] itemListeners) {
        for (ItemListener itemListener : itemListeners) {
            comboBox.removeItemListener(itemListener);
        }
    }

    /**
     * Re-attaches the listeners in the order getItemListeners returned them.
     */
    private void addListeners(JComboBox<?> comboBox, ItemListener[] itemListeners) {
        for (ItemListener itemListener : itemListeners) {
            comboBox.addItemListener(itemListener);
        }
    }

	private static final SimpleDateFormat actionDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private FilterChangeListener filterChangeListener;
    private CityFilterChangeListener cityFilterChangeListener;

	/**
	 * Lays out a single GridBagLayout row of seven cells; the columnWeights share the extra width,
	 * and zero preferred widths leave the boxes, picker and text field sized mostly by those
	 * weights.
	 */
	private void initComponents() {
        kindsComboBox = new JComboBox<>();
        venuesComboBox = new JComboBox<>();
        citiesComboBox = new JComboBox<>();
        label6 = new JLabel();
        // The picker settings come from Env.
        datePicker = new DatePicker(Env.getRequestDatePickerSettings());
        labelSearch = new JLabel();
        searchTextField = new JTextField();

        //======== this ========
        setPreferredSize(new Dimension(840, 25));
        setMinimumSize(new Dimension(840, 25));
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.2, 0.3, 0.1, 0.01, 0.14, 0.0, 0.15, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

        //---- kindsComboBox ----
        kindsComboBox.setPreferredSize(new Dimension(0, 25));
        add(kindsComboBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- venuesComboBox ----
        venuesComboBox.setPreferredSize(new Dimension(0, 0));
        add(venuesComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- citiesComboBox ----
        citiesComboBox.setPreferredSize(new Dimension(0, 0));
        add(citiesComboBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- label6 ----
        label6.setText("\u0441");
        add(label6, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- datePicker ----
        datePicker.setMinimumSize(new Dimension(45, 24));
        datePicker.setPreferredSize(new Dimension(0, 0));
        add(datePicker, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- labelSearch ----
        labelSearch.setText("\u041f\u043e\u0438\u0441\u043a:");
        labelSearch.setHorizontalAlignment(SwingConstants.CENTER);
        add(labelSearch, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 10, 0, 5), 0, 0));

        //---- searchTextField ----
        searchTextField.setPreferredSize(new Dimension(0, 0));
        add(searchTextField, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, -1, 0), 0, 0));
	}

}
