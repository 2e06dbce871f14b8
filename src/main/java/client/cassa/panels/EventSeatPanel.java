/*
 * Shows one event's header (title, venue, date and time) above a two-card area that holds either
 * an SVG seating plan with its category and seat-state legends, or the unseated tariff category
 * panels. setSvg parses a plan into an SvgDataHolder that reports clicks back to onSeatClick. Each
 * click is handed to the SeatSelectListener, and the panel changes its selected-seat map and the
 * holder's markings only from the listener's success callback, then repaints. The host can also
 * replace the whole selection with setSelectedSeats or drop one seat with removeSeat. Unseated
 * categories are delegated to UnseatCategoryPanels.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.Executors;
import client.cassa.listeners.SeatSelectListener;
import client.cassa.listeners.SvgSeatClickListener;
import client.cassa.listeners.UnseatSelectListener;
import client.cassa.model.SeatInfo;
import client.cassa.model.SvgDataHolder;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;
import client.cassa.utils.IDo;

import common.svg.swing.SVGCanvas;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCategoryPriceActual;
import server.protocol2.cassa.CassaVenue;

/**
 * Each SvgDataHolder it creates gets this panel as its click listener, so clicks on the plan
 * arrive in onSeatClick.
 */
public class EventSeatPanel extends JPanel implements SvgSeatClickListener {

    /**
     * Card names under which noSeatsPanel and seatsPanel are added to seatsHolderPanel in
     * initComponents; every card switch uses one of them.
     */
    private static final String notPlaceCard = "notPlaceCard";
    private static final String placeCard = "placeCard";
    /**
     * Read from seatsHolderPanel after initComponents, so the constructor must build the
     * components before assigning it.
     */
    private final CardLayout seatsHolderLayout;

    /**
     * Seat id to seat for the current selection; null until setSvg has built a holder, and
     * removeSeat and onSeatClick do nothing while it is null.
     */
    private Map<Long, SeatInfo> currentSelectedSeats;
    private SeatSelectListener seatSelectListener;
    /**
     * Parsed plan of the current event; its own selected and reserved markings are changed in step
     * with currentSelectedSeats by every method that edits the selection.
     */
    private SvgDataHolder svgDataHolder;

    public EventSeatPanel() {
        initComponents();
        seatsHolderLayout = (CardLayout) seatsHolderPanel.getLayout();
        placementCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The checkbox only switches which card is visible; it leaves the selection and
                // the loaded plan untouched.
                if (placementCheckBox.isSelected()) {
                    seatsHolderLayout.show(seatsHolderPanel, placeCard);
                } else {
                    seatsHolderLayout.show(seatsHolderPanel, notPlaceCard);
                }
            }
        });
        // Stays hidden until setSvg is called for a combined event.
        placementCheckBox.setVisible(false);
    }

    public void setAction(CassaActionActual action) {
        eventTitleLabel.setText(action.getName());
    }

    public void setVenue(CassaVenue venue) {
        venueNameLabel.setText(venue.getName());
    }

    public void setTime(CassaActionEventActual actionEventExt) {
        LocalDateTime showTime = actionEventExt.getShowTime();
        // Date and time are formatted separately with the shared formatters and joined by a fixed
        // literal; showTime must be non-null here.
        eventDateLabel.setText(showTime.format(Env.eventDateFormatter) + " в " + showTime.format(Env.eventTimeFormatter));
    }

    public void setSeatSelectListener(SeatSelectListener seatSelectListener) {
        this.seatSelectListener = seatSelectListener;
    }

    public void setSvg(byte[] svgData, boolean isCombined) {
        // setSvg, removeSeat and setSelectedSeats all refuse to run off the event dispatch thread
        // and throw IllegalStateException instead.
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("non EDT thread!");
        }
        // Loading a plan always ticks the checkbox and shows the plan card; the checkbox is
        // offered only for a combined event. Because setUnseatCategories hides it again, a
        // combined event needs setUnseatCategories before setSvg for the checkbox to stay visible.
        placementCheckBox.setSelected(true);
        placementCheckBox.setVisible(isCombined);
        seatsHolderLayout.show(seatsHolderPanel, placeCard);

        try {
            // Constructing the holder parses svgData; if it throws, the catch below keeps the
            // previous holder and selection, and the panel is still invalidated and repainted.
            svgDataHolder = new SvgDataHolder(svgData, this);

            // Any selection from an earlier plan is dropped here; setSelectedSeats can push a new
            // one afterwards.
            currentSelectedSeats = new HashMap<>();
            // Cached images of the previous plan are flushed before the new document is set.
            svgCanvas.flushImageCache();

            // A plan with seats is shown from the holder's cleared document and refreshes both
            // legends; one without seats shows the original document and leaves the legends as
            // they were. The numbers passed to setDocumentState select between these two cases on
            // the canvas.
            if (svgDataHolder.isContainsSeats()) {
                svgCanvas.setDocumentState(1);
                svgCanvas.setSVGDocument(svgDataHolder.getClearedDocument());
                categoriesPanel.refresh(svgDataHolder.getCategoryList());
                seatStatesPanel.refresh(svgDataHolder.getSeatStatusList());
            } else {
                svgCanvas.setDocumentState(2);
                svgCanvas.setDocument(svgDataHolder.getOriginalDocument());
            }
        } catch (Throwable t) {
            // Failures of any kind are printed and not rethrown to the caller.
            t.printStackTrace();
        }
        invalidate();
        repaint();
    }

    /**
     * Drops one seat from the selection without consulting the listener, unlike a click. Does
     * nothing before a plan is loaded; an id that is not selected leaves the map unchanged.
     */
    public void removeSeat(@NotNull SeatInfo seatInfo) {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("non EDT thread!");
        }
        if (currentSelectedSeats != null) {
            currentSelectedSeats.remove(seatInfo.getId());
            svgDataHolder.removeDeselectedSeat(seatInfo.getId());

            // With an update manager the DOM change is painted through forceRepaint, run on the
            // worker executor so the event thread does not wait for it; without one a plain Swing
            // repaint is used.
            if (svgCanvas.getUpdateManager() != null) {
                Executors.workerExecutor.submit(() -> {
                    svgCanvas.getUpdateManager().forceRepaint();
                });
            } else {
                svgCanvas.repaint();
            }
        }
    }

    /**
     * Replaces the whole selection with the given seats; ignored until a plan holder exists.
     */
    public void setSelectedSeats(@NotNull List<SeatInfo> seats) {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("non EDT thread!");
        }
        if (svgDataHolder == null) {
            return;
        }
        // Ids are gathered and handed to clearPreviousReserved before the new selection is marked.
        // Example: seats with ids 5 and 7 give {5, 7}, and the map then maps 5 and 7 to their
        // seats.
        Set<Long> ids = new HashSet<>();
        for (SeatInfo seat : seats) {
            ids.add(seat.getId());
        }
        svgDataHolder.clearPreviousReserved(ids);

        // If two seats share an id, the one later in the list is kept in the map.
        currentSelectedSeats = new HashMap<>();
        for (SeatInfo seat : seats) {
            currentSelectedSeats.put(seat.getId(), seat);
        }
        svgDataHolder.setSelected(currentSelectedSeats.keySet());

        if (svgCanvas.getUpdateManager() != null) {
            Executors.workerExecutor.submit(() -> {
                svgCanvas.getUpdateManager().forceRepaint();
            });
        } else {
            svgCanvas.repaint();
        }
    }

    public void setUnseatSelectListener(UnseatSelectListener unseatSelectListener) {
        this.unseatCategoryPanels.setUnseatSelectListener(unseatSelectListener);
    }

    /**
     * Used for an event shown without a plan: the checkbox is unticked and hidden, the unseated
     * card shown, and the category panels built from the list and currency.
     */
    public void setUnseatCategories(@NotNull List<CassaCategoryPriceActual> categorieList, @NotNull Currency currency) {
        placementCheckBox.setSelected(false);
        placementCheckBox.setVisible(false);
        seatsHolderLayout.show(seatsHolderPanel, notPlaceCard);
        unseatCategoryPanels.createRepresentation(categorieList, currency);
    }

    public void setSelectedUnseats(@NotNull Map<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats, boolean correctAvailability) {
        unseatCategoryPanels.setSelected(unseats, correctAvailability);
    }

    public void decreaseUnseatAmount(@NotNull TariffCategoryPrice<?> tariffCategory) {
        unseatCategoryPanels.decreaseUnseatAmount(tariffCategory);
    }

    public void increaseUnseatAmount(@NotNull TariffCategoryPrice<?> tariffCategory) {
        unseatCategoryPanels.increaseUnseatAmount(tariffCategory);
    }

    @Override
    public void onSeatClick(@NotNull SeatInfo seatInfo) {
        // Handling is queued onto the event thread, where the other plan methods also run, so the
        // map and holder are only changed there.
        SwingUtilities.invokeLater(() -> {
            long seatId = seatInfo.getId();
            // Clicks before any plan is loaded are ignored.
            if (currentSelectedSeats == null) {
                return;
            }
            // A click toggles: a selected seat is offered for removal, any other seat for
            // selection.
            if (currentSelectedSeats.containsKey(seatId)) {
                if (seatSelectListener != null) {
                    // The listener decides the outcome; only success changes the map, the holder
                    // and the picture, while fail leaves all three as they were.
                    seatSelectListener.onSeatRemove(seatInfo, new IDo() {
                        @Override
                        public void success() {
                            currentSelectedSeats.remove(seatId);
                            svgDataHolder.removeDeselectedSeat(seatId);
                            repaintPlan();
                        }

                        @Override
                        public void fail() {
                        }
                    });
                } else {
                    // Without a listener the click throws on the event thread and nothing changes.
                    throw new RuntimeException("Not defined seat select listener");
                }
            } else {
                // Only seats whose state is 1 or 2 can be selected; a null state or any other
                // value ends the click here without calling the listener.
                if (seatInfo.getState() == null || (seatInfo.getState() != 1) && (seatInfo.getState() != 2)) {
                    return;
                }
                if (seatSelectListener != null) {
                    seatSelectListener.onSeatSelect(seatInfo, new IDo() {
                        @Override
                        public void success() {
                            // The seat enters the map before the holder marks it, so both agree by
                            // the time the plan is repainted.
                            currentSelectedSeats.put(seatId, seatInfo);
                            svgDataHolder.addSelectedSeat(seatId);
                            repaintPlan();
                        }

                        @Override
                        public void fail() {
                        }
                    });
                } else {
                    throw new RuntimeException("Not defined seat select listener");
                }
            }
        });
    }

    /** A DOM change made outside the canvas's update manager is painted only when forced, as removeSeat does. */
    private void repaintPlan() {
        if (svgCanvas.getUpdateManager() != null) {
            Executors.workerExecutor.submit(() -> {
                svgCanvas.getUpdateManager().forceRepaint();
            });
        } else {
            svgCanvas.repaint();
        }
    }

    private JPanel panel2;
    private JLabel eventTitleLabel;
    private JLabel eventDateLabel;
    private JPanel panel1;
    private JLabel venueNameLabel;
    private JCheckBox placementCheckBox;
    private JPanel seatsHolderPanel;
    private JPanel seatsPanel;
    private SVGCanvas svgCanvas;
    private JPanel panel3;
    private CategoriesPanel categoriesPanel;
    private SeatStatesPanel seatStatesPanel;
    private JPanel noSeatsPanel;
    private UnseatCategoryPanels unseatCategoryPanels;

    /**
     * Builds the component tree: row 0 holds title and date with extra width split 0.65 to 0.35,
     * row 1 the venue and checkbox, and row 2, the only row with vertical weight, the card holder.
     * In each layout the last entry of 1.0E-4 belongs to one extra trailing row or column.
     */
    private void initComponents() {
        panel2 = new JPanel();
        eventTitleLabel = new JLabel();
        eventDateLabel = new JLabel();
        panel1 = new JPanel();
        venueNameLabel = new JLabel();
        placementCheckBox = new JCheckBox();
        seatsHolderPanel = new JPanel();
        seatsPanel = new JPanel();
        svgCanvas = new SVGCanvas();
        panel3 = new JPanel();
        categoriesPanel = new CategoriesPanel();
        seatStatesPanel = new SeatStatesPanel();
        noSeatsPanel = new JPanel();
        unseatCategoryPanels = new UnseatCategoryPanels();
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // A preferred width of 0 leaves the width to the parent layout, while 275 is the preferred
        // height.
        setPreferredSize(new Dimension(0, 275));
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) getLayout()).rowHeights = new int[]{0, 0, 0, 0};
        ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0, 1.0E-4};
        panel2.setFont(new Font("Dialog", Font.PLAIN, 22));
        panel2.setForeground(new Color(102, 0, 0));
        panel2.setPreferredSize(new Dimension(0, 29));
        panel2.setLayout(new GridBagLayout());
        ((GridBagLayout) panel2.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel2.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel2.getLayout()).columnWeights = new double[]{0.65, 0.35, 1.0E-4};
        ((GridBagLayout) panel2.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};
        eventTitleLabel.setText("text");
        eventTitleLabel.setFont(new Font("Dialog", Font.BOLD, 22));
        eventTitleLabel.setPreferredSize(new Dimension(0, 29));
        eventTitleLabel.setMinimumSize(new Dimension(0, 29));
        eventTitleLabel.setMaximumSize(new Dimension(0, 29));
        panel2.add(eventTitleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        eventDateLabel.setText("text");
        eventDateLabel.setPreferredSize(new Dimension(0, 16));
        eventDateLabel.setMinimumSize(new Dimension(0, 16));
        eventDateLabel.setMaximumSize(new Dimension(0, 16));
        eventDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        eventDateLabel.setFont(new Font("Dialog", Font.BOLD, 22));
        eventDateLabel.setForeground(new Color(153, 0, 0));
        panel2.add(eventDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(panel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        panel1.setLayout(new GridBagLayout());
        ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 180, 0};
        ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0E-4};
        ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};
        venueNameLabel.setText("text");
        venueNameLabel.setPreferredSize(new Dimension(0, 16));
        venueNameLabel.setMinimumSize(new Dimension(0, 16));
        venueNameLabel.setMaximumSize(new Dimension(0, 16));
        panel1.add(venueNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        placementCheckBox.setText("\u043c\u0435\u0441\u0442\u043e\u0432\u0430\u044f \u0441\u0445\u0435\u043c\u0430");
        placementCheckBox.setVisible(false);
        panel1.add(placementCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        add(panel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        // noSeatsPanel is added under notPlaceCard and seatsPanel under placeCard; CardLayout
        // first shows the card added first, placeCard.
        seatsHolderPanel.setLayout(new CardLayout());
        seatsPanel.setPreferredSize(new Dimension(0, 200));
        // The canvas column takes 0.75 of the extra width and the legend column 0.25.
        seatsPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) seatsPanel.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) seatsPanel.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) seatsPanel.getLayout()).columnWeights = new double[]{0.75, 0.25, 1.0E-4};
        ((GridBagLayout) seatsPanel.getLayout()).rowWeights = new double[]{1.0, 1.0E-4};
        svgCanvas.setBackground(new Color(238, 238, 238));
        // Minimum, preferred and maximum widths of 0 leave the canvas width to the grid weights;
        // 32767 leaves its height effectively unbounded.
        svgCanvas.setMaximumSize(new Dimension(0, 32767));
        svgCanvas.setMinimumSize(new Dimension(0, 100));
        svgCanvas.setPreferredSize(new Dimension(0, 200));
        seatsPanel.add(svgCanvas, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        panel3.setPreferredSize(new Dimension(0, 45));
        // Category legend above seat-state legend, sharing extra height 0.65 to 0.35.
        panel3.setLayout(new GridBagLayout());
        ((GridBagLayout) panel3.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel3.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) panel3.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) panel3.getLayout()).rowWeights = new double[]{0.65, 0.35, 1.0E-4};
        // Clearing the preferred and minimum sizes makes both legends report sizes computed by
        // Swing from their contents.
        categoriesPanel.setPreferredSize(null);
        categoriesPanel.setMinimumSize(null);
        panel3.add(categoriesPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        seatStatesPanel.setPreferredSize(null);
        seatStatesPanel.setMinimumSize(null);
        panel3.add(seatStatesPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        seatsPanel.add(panel3, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        seatsHolderPanel.add(seatsPanel, placeCard);
        noSeatsPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) noSeatsPanel.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) noSeatsPanel.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) noSeatsPanel.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) noSeatsPanel.getLayout()).rowWeights = new double[]{1.0, 1.0E-4};
        unseatCategoryPanels.setBorder(new EmptyBorder(20, 0, 0, 0));
        noSeatsPanel.add(unseatCategoryPanels, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        seatsHolderPanel.add(noSeatsPanel, notPlaceCard);
        add(seatsHolderPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
}
