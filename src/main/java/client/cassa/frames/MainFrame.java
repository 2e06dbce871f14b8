/*
 * Main ticket-office window: the cashier filters actions by city, kind and venue, opens an action,
 * picks an event and selects seats on its plan or place-less tariff categories, and each pick is
 * reserved or released on the server through NetManager. Server replies are mirrored into the
 * currentSeats and currentUnseats maps and the cart list, while ReservationUtils counts down the
 * hold and PaymentDialog takes the cart to payment. Shift opening chains the fiscal register and
 * the server; closing puts the pin pad first and ends with a shift report. Requests pair
 * countedWaitingDialog.operationStarted with operationEnd in their callbacks.
 */
package client.cassa.frames;

import client.cassa.Env;
import client.cassa.dialogs.CountedWaitingDialog;
import client.cassa.dialogs.EnterFanIdDialog;
import client.cassa.dialogs.FrontendChoosingDialog;
import client.cassa.dialogs.KKTSettingsDialog;
import client.cassa.dialogs.KdpTypingDialog;
import client.cassa.dialogs.ReturnTicketDialog;
import client.cassa.dialogs.SelectVenueDialog;
import client.cassa.dialogs.TariffChoosingDialog;
import client.cassa.dialogs.TerminalSettingsDialog;
import client.cassa.listeners.ActionEventChangeListener;
import client.cassa.listeners.ActionSelectListener;
import client.cassa.listeners.CartListener;
import client.cassa.listeners.CheckKKTListener;
import client.cassa.listeners.CheckTerminalListener;
import client.cassa.listeners.CityFilterChangeListener;
import client.cassa.listeners.FilterChangeListener;
import client.cassa.listeners.GetSvgListener;
import client.cassa.listeners.KdpListener;
import client.cassa.listeners.PaymentCancelledListener;
import client.cassa.listeners.PaymentSuccessListener;
import client.cassa.listeners.RemoveSeatListener;
import client.cassa.listeners.RemoveUnseatListener;
import client.cassa.listeners.ReservationChangedListener;
import client.cassa.listeners.ReservationEmptyListener;
import client.cassa.listeners.SeatSelectListener;
import client.cassa.listeners.UnseatSelectListener;
import client.cassa.listeners.VenueChangeListener;
import client.cassa.model.CartStatus;
import client.cassa.model.Category;
import client.cassa.model.PaymentMethod;
import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;
import client.cassa.model.SelectedUnseats;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;
import client.cassa.net.NetException;
import client.cassa.net.NetManager;
import client.cassa.net.listener.EndWorkShiftListener;
import client.cassa.net.listener.GetCartListener;
import client.cassa.net.listener.GetCategoryPriceListListener;
import client.cassa.net.listener.GetCityActionListMapListener;
import client.cassa.net.listener.GetInitCassaListener;
import client.cassa.net.listener.GetOrderList1Listener;
import client.cassa.net.listener.ReservationListener;
import client.cassa.net.listener.StartWorkShiftListener;
import client.cassa.panels.ActionsPanel;
import client.cassa.panels.CurrentActionSeatsPanels;
import client.cassa.panels.EventSeatPanel;
import client.cassa.panels.FilterPanel;
import client.cassa.panels.SeatPanel;
import client.cassa.panels.SelectActionEventPanel;
import client.cassa.panels.StatusBarPanel;
import client.cassa.pos.JacobLibrary;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.listener.CloseCashierShiftListener;
import client.cassa.pos.kkt.shtrihm.listener.ConnectedListener;
import client.cassa.pos.kkt.shtrihm.listener.GetSerialListener;
import client.cassa.pos.kkt.shtrihm.listener.OpenCashierShiftListener;
import client.cassa.pos.sberbank.PinPadSberbank;
import client.cassa.pos.sberbank.listener.PinPadCheckListener;
import client.cassa.pos.sberbank.listener.PinPadListener;
import client.cassa.print.TicketPrinting;
import client.cassa.svn.SvnRevision;
import client.cassa.utils.CassaUtil;
import client.cassa.utils.GUICommons;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;
import client.cassa.utils.ReservationUtils;
import client.cassa.utils.Utils;
import client.component.WaitingDialog;
import client.component.auth.AuthPanel;
import client.component.auth.AuthZone;
import client.net2.listener.mode.EventMode;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

import org.apache.commons.io.IOUtils;
import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.enums.EForm;
import report.reporter.enums.EPeriodType;
import report.reporter.managers.ExcelBuildManager;
import report.reporter.managers.FilterManager;
import report.utils.StaticMethods;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.cassa.CassaCategoryPriceActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReservationCategory;
import server.protocol2.cassa.CassaReservationSeat;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaSeatLocation;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaSeatReserve;
import server.protocol2.cassa.CassaTariff;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.common.AcquiringObj;
import server.protocol2.common.FrontendType;
import server.protocol2.common.GatewayObj;
import server.protocol2.common.KindObj;
import server.protocol2.common.LoginUser;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.RAction;
import server.protocol2.reporter.RActionEvent;
import server.protocol2.reporter.RAgent;
import server.protocol2.reporter.RCity;
import server.protocol2.reporter.RFrontend;
import server.protocol2.reporter.ROrganizer;
import server.protocol2.reporter.RVenue;

/**
 * One object is the listener for the filter bar, the event selector, the seat plan, the cart list,
 * the payment dialog, the KDP dialog, the settings dialogs and the reservation timer, so the
 * callbacks below read and write the same cart fields without any locking.
 */
public final class MainFrame
        extends JFrame
        implements ActionSelectListener, CityFilterChangeListener, FilterChangeListener, ActionEventChangeListener,
        VenueChangeListener, SeatSelectListener, RemoveSeatListener, ReservationChangedListener,
        PaymentCancelledListener, PaymentSuccessListener, UnseatSelectListener, RemoveUnseatListener,
        ReservationEmptyListener, CartListener, KdpListener, CheckTerminalListener, CheckKKTListener {
    /**
     * Swing components created in initComponents; the numbered panels and labels are layout
     * containers and captions, while the named ones are read or updated by the methods below.
     */
    private JMenuBar menuBar1;
    private JMenu menu1;
    private JMenuItem openShift;
    private JMenuItem closeShift;
    private JMenu menu2;
    private JMenuItem ordersHistory;
    private JMenuItem ticketReturn;
    private JMenu menu3;
    private JMenuItem printerSettings;
    private JMenuItem blankSettings;
    private JMenuItem frontendSettings;
    private JMenuItem terminalSettings;
    private JMenuItem kktSettings;
    private JPanel panel2;
    private JPanel panel3;
    private JPanel topPanelHolder;
    private FilterPanel filtersPanel;
    private SelectActionEventPanel selectActionEventsPanel;
    private JPanel panel1;
    private JPanel contentHolderPanel;
    private ActionsPanel actionsPanel;
    private EventSeatPanel eventSeatPanel;
    private JPanel panel5;
    private JPanel panel6;
    private CurrentActionSeatsPanels currentActionSeatsPanels;
    private JPanel panel4;
    private JPanel panel8;
    /**
     * The commission caption and amount are laid out but detached from their parent in startWork
     * before the frame is shown, and nothing below updates them.
     */
    private JLabel commisssionLabel;
    private JLabel commisionPriceLabel;
    private JPanel panel9;
    private JLabel reservationTimeTextLabel;
    /**
     * Holds the countdown text that onReservationChanged rewrites; the caption beside it is
     * switched between reservation and order wording by the setReservationUtils overloads.
     */
    private JLabel reservationTimeLabel;
    private JPanel panel10;
    private JLabel label8;
    /**
     * The ticket count here and totalPriceLabel below are rewritten by refreshAmountTickets and
     * setTotalPriceLabel whenever invalidateLeftSeats runs.
     */
    private JLabel amounTicketsLabel;
    private JPanel panel11;
    private JLabel label10;
    private JLabel totalPriceLabel;
    private JPanel panel7;
    /**
     * Card holder whose single slot shows either clearButton or backButton; executeButton sits
     * beside it, outside the cards.
     */
    private JPanel buttonsPanel;
    private JButton clearButton;
    private JButton backButton;
    private JButton executeButton;
    private StatusBarPanel statusBarPanel;

    /**
     * Keys under which children are added to the three CardLayouts; show() must use the same
     * strings. topPanelHolder uses the filter and select-action cards, contentHolderPanel the
     * actions and event-seat cards, buttonsPanel the clear and back cards.
     */
    private static final String eventSeatCard = "eventSeatCard";
    private static final String actionsCard = "actionsCard";
    private static final String selectActionPanelCard = "selectActionCard";
    private static final String filterPanelCard = "filterCard";
    private static final String clearButtonCard = "clearCard";
    private static final String backButtonCard = "backCard";

    private static final DateFormat orderListRequestFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Turns ratios into percentages in setOrderSeatPrices.
     */
    @NotNull
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Requests in this frame call operationStarted before sending and show after it, and their
     * callbacks call operationEnd directly or through onFail; the pairing has to stay balanced per
     * request.
     */
    private final CountedWaitingDialog countedWaitingDialog;
    private final SelectVenueDialog selectVenueDialog;
    private final JDialog frontendDialog;
    private final TerminalSettingsDialog terminalSettingsDialog;
    private final KKTSettingsDialog kktSettingsDialog;
    @NotNull
    private TariffChoosingDialog tariffChoosingDialog;

    /**
     * Runs the hold countdown on the executor passed to the constructor; this frame is registered
     * at construction, and each PaymentDialog is added while open and removed when it closes.
     */
    private final ReservationUtils reservationUtils;
    /**
     * Taken from the three card panels after initComponents so show() can flip them by the card
     * names above.
     */
    private final CardLayout topPanelHolderLayout, contentHolderLayout, buttonsLayout;

    /**
     * The chosen city's actions before filtering; filterActions reads it, and setUpFilters
     * replaces its contents when the city or data change.
     */
    private final List<CassaActionActual> currentActionsList;
    /**
     * Local mirror of placed seats in the cart, keyed by event. An entry is removed once its list
     * empties, so the map size equals the number of events with placed picks, which
     * invalidateLeftSeats relies on.
     */
    private final Map<CassaActionEvent, SelectedSeats> currentSeats;
    /**
     * Same mirror for place-less tickets: per event, a map from tariff-category to the set of
     * reserved tickets; emptied categories and events are removed in the same way.
     */
    private final Map<CassaActionEvent, SelectedUnseats> currentUnseats;
    /**
     * SVG shown on the plan when loading an event's plan fails.
     */
    private final byte[] planFailedBytes;

    /* ФОРМИРУЮТСЯ В ПРОЦЕССЕ */
    private Map<CassaCity, List<CassaActionActual>> cityActionListMap;
    /**
     * selectedAction is set in onSelect and selectedActionEvent in
     * onChange(CassaActionEventActual); new seat and place-less picks are filed under this pair.
     */
    private CassaAction<?> selectedAction;
    private CassaActionEvent selectedActionEvent;
    /**
     * RESERVE while the cart is a reservation, ORDER once it is an order; null until the first
     * initCassa reply. The clear button, the total label and onSelect read it.
     */
    private CartStatus cartStatus;
    /**
     * Server cart as last received; endCashierWorkShift refuses to close while either field is
     * non-null, and clearSeats reads the reserve's seat map for the ids to release.
     */
    private CassaReserve currentReserve;
    private CassaOrder currentOrder;
    /**
     * Saved city id, read from preferences at the end of the constructor and updated when the city
     * filter changes; null means no saved choice.
     */
    private Long cityId;
    /**
     * KDP entered for the open action; sent with seat and category reservations and with plan
     * loading.
     */
    private Integer kdp;
    /**
     * The dialog opened by the last execute click; onReservationEmpty hides and detaches it.
     */
    private PaymentDialog currentPaymentDialog;
    /**
     * Created on first use of the order-history item and reused afterwards; returnDialog below is
     * created the same way on first use of ticket return.
     */
    private OrdersFrame ordersFrame;
    private ReturnTicketDialog returnDialog;

    /**
     * Builds the component tree: the content pane holds panel2 (work area plus status bar), panel3
     * stacks the top card holder over panel1, and panel1 places the content cards beside the cart
     * panel with its list, totals and buttons.
     */
    private void initComponents() {
        menuBar1 = new JMenuBar();
        menu1 = new JMenu();
        openShift = new JMenuItem();
        closeShift = new JMenuItem();
        menu2 = new JMenu();
        ordersHistory = new JMenuItem();
        ticketReturn = new JMenuItem();
        menu3 = new JMenu();
        printerSettings = new JMenuItem();
        blankSettings = new JMenuItem();
        frontendSettings = new JMenuItem();
        terminalSettings = new JMenuItem();
        kktSettings = new JMenuItem();
        panel2 = new JPanel();
        panel3 = new JPanel();
        topPanelHolder = new JPanel();
        filtersPanel = new FilterPanel();
        selectActionEventsPanel = new SelectActionEventPanel();
        panel1 = new JPanel();
        contentHolderPanel = new JPanel();
        actionsPanel = new ActionsPanel();
        eventSeatPanel = new EventSeatPanel();
        panel5 = new JPanel();
        panel6 = new JPanel();
        currentActionSeatsPanels = new CurrentActionSeatsPanels();
        panel4 = new JPanel();
        panel8 = new JPanel();
        commisssionLabel = new JLabel();
        commisionPriceLabel = new JLabel();
        panel9 = new JPanel();
        reservationTimeTextLabel = new JLabel();
        reservationTimeLabel = new JLabel();
        panel10 = new JPanel();
        label8 = new JLabel();
        amounTicketsLabel = new JLabel();
        panel11 = new JPanel();
        label10 = new JLabel();
        totalPriceLabel = new JLabel();
        panel7 = new JPanel();
        buttonsPanel = new JPanel();
        clearButton = new JButton();
        backButton = new JButton();
        executeButton = new JButton();
        statusBarPanel = new StatusBarPanel();

        setTitle("Cassa");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(960, 552));
        Container contentPane = getContentPane();
        // The single column and row carry weight 1.0, so panel2 absorbs extra space when the
        // window grows past the 960 by 552 minimum.
        contentPane.setLayout(new GridBagLayout());
        ((GridBagLayout) contentPane.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) contentPane.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) contentPane.getLayout()).columnWeights = new double[]{1.0, 0.0001};
        ((GridBagLayout) contentPane.getLayout()).rowWeights = new double[]{1.0, 0.0001};

        menu1.setText("Кассовая смена");
        openShift.setText("Открытие");
        menu1.add(openShift);
        closeShift.setText("Закрытие");
        menu1.add(closeShift);
        menuBar1.add(menu1);

        menu2.setText("Заказы");
        ordersHistory.setText("История заказов");
        menu2.add(ordersHistory);
        ticketReturn.setText("Возврат билетов");
        ticketReturn.setActionCommand("ticketReturn");
        menu2.add(ticketReturn);
        menuBar1.add(menu2);

        menu3.setText("Настройки");
        printerSettings.setText("Принтеры");
        menu3.add(printerSettings);
        blankSettings.setText("Шаблоны");
        menu3.add(blankSettings);
        frontendSettings.setText("Интерфейсы");
        menu3.add(frontendSettings);
        terminalSettings.setText("Терминал");
        terminalSettings.setActionCommand("Терминал");
        menu3.add(terminalSettings);
        kktSettings.setText("ККТ");
        menu3.add(kktSettings);
        menuBar1.add(menu3);
        setJMenuBar(menuBar1);

        panel2.setPreferredSize(new Dimension(564, 310));
        panel2.setLayout(new GridBagLayout());
        ((GridBagLayout) panel2.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel2.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) panel2.getLayout()).columnWeights = new double[]{1.0, 0.0001};
        ((GridBagLayout) panel2.getLayout()).rowWeights = new double[]{1.0, 0.0, 0.0001};

        panel3.setPreferredSize(new Dimension(186, 252));
        panel3.setLayout(new GridBagLayout());
        ((GridBagLayout) panel3.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel3.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) panel3.getLayout()).columnWeights = new double[]{1.0, 0.0001};
        ((GridBagLayout) panel3.getLayout()).rowWeights = new double[]{0.0, 1.0, 0.0001};

        topPanelHolder.setPreferredSize(new Dimension(10, 25));
        topPanelHolder.setLayout(new CardLayout());
        filtersPanel.setPreferredSize(new Dimension(850, 25));
        filtersPanel.setMinimumSize(new Dimension(850, 25));
        // CardLayout shows the first card added, so the filter bar is visible at start;
        // showSelectingAction and the process methods flip between it and the event selector by
        // these names.
        topPanelHolder.add(filtersPanel, filterPanelCard);
        topPanelHolder.add(selectActionEventsPanel, selectActionPanelCard);
        panel3.add(topPanelHolder, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // panel1 holds the content cards in column 0 and the cart panel in column 1, which share
        // extra width 0.7 to 0.3 through the column weights.
        panel1.setPreferredSize(new Dimension(49, 312));
        panel1.setLayout(new GridBagLayout());
        ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{0.7, 0.3, 0.0001};
        ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{1.0, 0.0001};

        contentHolderPanel.setBorder(LineBorder.createGrayLineBorder());
        contentHolderPanel.setLayout(new CardLayout());
        // actionsPanel is added first, so the action list is the starting card; eventSeatPanel
        // takes its place when an action is opened.
        contentHolderPanel.add(actionsPanel, actionsCard);
        setIconImages(Env.frameIcons);
        contentHolderPanel.add(eventSeatPanel, eventSeatCard);
        panel1.add(contentHolderPanel, new GridBagConstraints(0, 0, 1, 1, 0.75, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        panel5.setBorder(LineBorder.createGrayLineBorder());
        panel5.setBackground(Color.white);
        panel5.setMinimumSize(new Dimension(77, 174));
        panel5.setLayout(new GridBagLayout());
        ((GridBagLayout) panel5.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel5.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel5.getLayout()).columnWeights = new double[]{0.3, 0.0001};
        ((GridBagLayout) panel5.getLayout()).rowWeights = new double[]{1.0, 0.0001};

        panel6.setBackground(Color.white);
        panel6.setBorder(null);
        // Rows inside: the seat list grows with weight 1.0, the totals block is fixed at 54 pixels
        // and the buttons row at 33.
        panel6.setPreferredSize(new Dimension(0, 205));
        panel6.setLayout(new GridBagLayout());
        ((GridBagLayout) panel6.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel6.getLayout()).rowHeights = new int[]{0, 54, 33, 0};
        ((GridBagLayout) panel6.getLayout()).columnWeights = new double[]{1.0, 0.0001};
        ((GridBagLayout) panel6.getLayout()).rowWeights = new double[]{1.0, 0.0, 0.0, 0.0001};

        currentActionSeatsPanels.setBorder(null);
        panel6.add(currentActionSeatsPanels, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        panel4.setBackground(Color.white);
        // VerticalLayout stacks the caption rows top to bottom: commission, countdown, ticket
        // count and total.
        panel4.setLayout(new VerticalLayout());

        panel8.setPreferredSize(new Dimension(0, 19));
        panel8.setMinimumSize(new Dimension(0, 19));
        panel8.setBackground(Color.white);
        panel8.setLayout(new GridBagLayout());
        ((GridBagLayout) panel8.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel8.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel8.getLayout()).columnWeights = new double[]{0.0, 1.0, 0.0001};
        ((GridBagLayout) panel8.getLayout()).rowWeights = new double[]{0.0, 0.0001};

        commisssionLabel.setText("Сумма сбора (0%)");
        commisssionLabel.setPreferredSize(new Dimension(122, 16));
        commisssionLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        panel8.add(commisssionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        commisionPriceLabel.setText("0 руб");
        commisionPriceLabel.setMaximumSize(new Dimension(0, 16));
        commisionPriceLabel.setMinimumSize(new Dimension(0, 16));
        commisionPriceLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        panel8.add(commisionPriceLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel4.add(panel8);

        panel9.setMinimumSize(new Dimension(0, 19));
        panel9.setPreferredSize(new Dimension(0, 19));
        panel9.setBackground(Color.white);
        panel9.setLayout(new GridBagLayout());
        ((GridBagLayout) panel9.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel9.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel9.getLayout()).columnWeights = new double[]{0.0, 1.0, 0.0001};
        ((GridBagLayout) panel9.getLayout()).rowWeights = new double[]{0.0, 0.0001};

        reservationTimeTextLabel.setText("Отмена заказа через:");
        reservationTimeTextLabel.setPreferredSize(new Dimension(143, 16));
        reservationTimeTextLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        reservationTimeTextLabel.setMaximumSize(new Dimension(143, 19));
        reservationTimeTextLabel.setMinimumSize(new Dimension(143, 19));
        panel9.add(reservationTimeTextLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        // onReservationChanged replaces this text on each countdown tick.
        reservationTimeLabel.setText("10:00 мин");
        reservationTimeLabel.setMaximumSize(new Dimension(0, 16));
        reservationTimeLabel.setMinimumSize(new Dimension(0, 16));
        reservationTimeLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        panel9.add(reservationTimeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel4.add(panel9);

        panel10.setPreferredSize(new Dimension(0, 19));
        panel10.setMinimumSize(new Dimension(0, 19));
        panel10.setBackground(Color.white);
        panel10.setLayout(new GridBagLayout());
        ((GridBagLayout) panel10.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel10.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel10.getLayout()).columnWeights = new double[]{0.0, 1.0, 0.0001};
        ((GridBagLayout) panel10.getLayout()).rowWeights = new double[]{0.0, 0.0001};

        label8.setText("Общее количество билетов:");
        label8.setFont(new Font("Dialog", Font.PLAIN, 14));
        panel10.add(label8, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        amounTicketsLabel.setText("0");
        amounTicketsLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        panel10.add(amounTicketsLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel4.add(panel10);

        panel11.setPreferredSize(new Dimension(0, 34));
        panel11.setMinimumSize(new Dimension(0, 34));
        panel11.setBackground(Color.white);
        panel11.setLayout(new GridBagLayout());
        ((GridBagLayout) panel11.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel11.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel11.getLayout()).columnWeights = new double[]{0.0, 1.0, 0.0001};
        ((GridBagLayout) panel11.getLayout()).rowWeights = new double[]{0.0, 0.0001};

        label10.setText("Итого:");
        label10.setFont(new Font("Dialog", Font.BOLD, 26));
        label10.setForeground(new Color(20, 126, 15));
        panel11.add(label10, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        totalPriceLabel.setText("0 руб");
        totalPriceLabel.setFont(new Font("Dialog", Font.BOLD, 26));
        totalPriceLabel.setForeground(new Color(20, 126, 15));
        panel11.add(totalPriceLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel4.add(panel11);

        panel6.add(panel4, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        panel7.setLayout(new GridBagLayout());
        ((GridBagLayout) panel7.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel7.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel7.getLayout()).columnWeights = new double[]{0.5, 0.5, 0.0001};
        ((GridBagLayout) panel7.getLayout()).rowWeights = new double[]{1.0, 0.0001};

        buttonsPanel.setLayout(new CardLayout());

        clearButton.setText("Очистить");
        clearButton.setPreferredSize(new Dimension(0, 2));
        clearButton.setMinimumSize(new Dimension(0, 0));
        clearButton.setMaximumSize(new Dimension(0, 0));
        // clearButton is the first card, so it shows at start; the process methods swap in
        // backButton for the event view, and showSelectingAction swaps it back.
        buttonsPanel.add(clearButton, clearButtonCard);

        backButton.setText("Назад");
        backButton.setPreferredSize(new Dimension(0, 32));
        backButton.setMinimumSize(new Dimension(0, 32));
        backButton.setMaximumSize(new Dimension(0, 32));
        buttonsPanel.add(backButton, backButtonCard);
        panel7.add(buttonsPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        executeButton.setText("Оформить");
        executeButton.setPreferredSize(new Dimension(0, 0));
        executeButton.setMinimumSize(new Dimension(0, 0));
        executeButton.setMaximumSize(new Dimension(0, 0));
        panel7.add(executeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panel6.add(panel7, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel5.add(panel6, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        panel1.add(panel5, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel3.add(panel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel2.add(panel3, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panel2.add(statusBarPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPane.add(panel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // pack sizes the frame from the preferred sizes above before setLocationRelativeTo(null)
        // centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Builds the frame without contacting the server: components, listeners, dialogs and report
     * filter defaults are set up and the saved city id is read last; startWork must be called
     * afterwards to show the frame and load data.
     */
    public MainFrame(ScheduledExecutorService scheduledExecutorService) {
        // The timer exists before initComponents; this frame registers first, and payment dialogs
        // join it later in showPaymentDialog.
        reservationUtils = new ReservationUtils(scheduledExecutorService);
        reservationUtils.addListener(this);
        currentUnseats = new HashMap<>();
        countedWaitingDialog = new CountedWaitingDialog(new WaitingDialog(this, Dialog.ModalityType.APPLICATION_MODAL));
        // The venue chosen in the dialog is picked in the venue box, which shows that venue's events.
        selectVenueDialog = new SelectVenueDialog(this, Dialog.ModalityType.APPLICATION_MODAL, venue -> selectActionEventsPanel.selectVenue(venue));
        currentActionsList = new ArrayList<>();
        currentSeats = new HashMap<>();
        // initComponents must run before initComponentListeners and before the CardLayouts are
        // read below, since both use the components it creates; the venue dialog above reads
        // selectActionEventsPanel only when its callback fires, after this call.
        initComponents();
        initComponentListeners();

        setTitle(getTitle() +
                " " + Env.platform +
                " " + Env.ver +
                " build " + SvnRevision.SVN_REV +
                " от " + SvnRevision.SVN_REV_DATE +
                " © 2026 Все права защищены. Св-во №2026683926");
        // Test-zone logins get a marker appended to the title.
        if (Env.zone == AuthZone.TEST)
            setTitle(getTitle() + " [Тестовая зона]");
        topPanelHolderLayout = (CardLayout) topPanelHolder.getLayout();
        contentHolderLayout = (CardLayout) contentHolderPanel.getLayout();
        buttonsLayout = (CardLayout) buttonsPanel.getLayout();
        // The frame is passed for both arguments; city and filter changes then arrive at the
        // onChange(CassaCity) and onChange(ActionValidator) overloads.
        filtersPanel.init(this, this);
        selectActionEventsPanel.setActionEventChangeListener(this);
        selectActionEventsPanel.setVenueChangedListener(this);
        currentActionSeatsPanels.setRemoveUnseatListener(this);
        currentActionSeatsPanels.setRemoveSeatListener(this);
        eventSeatPanel.setSeatSelectListener(this);
        eventSeatPanel.setUnseatSelectListener(this);
        // Choosing a frontend reloads the whole cassa through initCassa; a failed choice leaves
        // the current state as it is.
        frontendDialog =
                new FrontendChoosingDialog(
                        this, Dialog.ModalityType.APPLICATION_MODAL, Env.frontendUserList,
                        new IDo() {
                            @Override
                            public void success() {
                                initCassa();
                            }

                            @Override
                            public void fail() {
                            }
                        }
                );
        // Both settings dialogs receive this frame, which implements CheckTerminalListener and
        // CheckKKTListener, so they can call checkTerminal or checkKKT back.
        terminalSettingsDialog = new TerminalSettingsDialog(this, Dialog.ModalityType.APPLICATION_MODAL, this);
        kktSettingsDialog = new KKTSettingsDialog(this, Dialog.ModalityType.APPLICATION_MODAL, this);
        tariffChoosingDialog = new TariffChoosingDialog(this, Dialog.ModalityType.APPLICATION_MODAL);
        // The fallback plan image is read once at construction; an IOException is rethrown
        // unchecked, so the frame cannot be built without it.
        try (InputStream planFailed = MainFrame.class.getClassLoader().getResourceAsStream("resources/PlanLoadingFailed.svg")) {
            planFailedBytes = IOUtils.toByteArray(planFailed);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        statusBarPanel.setUserType(AuthPanel.AGENT);
        statusBarPanel.setAuthorityName(Env.loginUser.getAuthorityName());

        /* для отчета конструируем красивые дефолтные значения */
        {
            // The status bar receives network pool events on the Swing event thread, as
            // EDT_INVOKE_LATER mode is requested.
            Env.net.addPoolListener(statusBarPanel, EventMode.EDT_INVOKE_LATER);

            AcquiringObj anyAcquiring = AcquiringObj.getInstance(-1L, -1, "Любой эквайринг", "", 0L, "");
            ROrganizer defOrganizer = new ROrganizer(0L, "Организатор: любой");
            RAgent defAgent = new RAgent(0L, "Агент: любой");
            RFrontend defFrontend = new RFrontend(0L, 0L, "\ufffd?нтерфейс: любой", new FrontendType(0, ""));
            RCity defCity = new RCity(0L, "Город: любой");
            RVenue defVenue = new RVenue(0L, 0L, "Место: любое");
            RAction defAction = new RAction(0L, 0L, "", KindObj.NONE, "Представление: любое");
            RActionEvent defActionEvent = RActionEvent.withStringView("Сеанс: любой");
            GatewayObj anyGateway = GatewayObj.getInstance(-1L, -11, "Любая ВБС", "", null, null);

            FilterManager.setAcquiring(anyAcquiring);
            FilterManager.setOrganizer(defOrganizer);
            FilterManager.setCity(defCity);
            FilterManager.setVenue(defVenue);
            FilterManager.setAction(defAction);
            FilterManager.setActionEvent(defActionEvent);
            FilterManager.setAgent(defAgent);
            FilterManager.setFrontend(defFrontend);
            FilterManager.setGateway(anyGateway);
            FilterManager.setFullReport(true);
            FilterManager.setAllStatuses(true);
            // The report signature is derived from the agent role and the logged-in user's email.
            ExcelBuildManager.setSign(StaticMethods.generateSign(AuthPanel.AGENT, Env.loginUser.getEmail()));
        }

        // The saved city is read last; initCassa, started from startWork, uses it to preselect the
        // city, and a null id lets setUpFilters fall back to the first city.
        cityId = Pref.getCityId();
    }

    /**
     * Binds menu items and buttons to the flows below; the lambdas read the dialog fields at click
     * time, so this may run before those dialogs are created in the constructor.
     */
    private void initComponentListeners() {
        backButton.addActionListener(e -> showSelectingAction());
        clearButton.addActionListener(e -> {
            if (clearButton.isEnabled()) {
                clearSeats();
            }
        });
        executeButton.addActionListener(e -> {
            if (executeButton.isEnabled()) {
                // Payment opens with a started shift and a ready fiscal register and terminal;
                // shiftStarted shows its own message when the shift is missing, while the two
                // CassaUtil checks give no message here.
                if (shiftStarted() && CassaUtil.iskktReady() && CassaUtil.isTerminalReady()) {
                    showPaymentDialog(cartStatus, currentReserve, currentOrder);
                }
            }
        });
        ordersHistory.addActionListener(e -> {
            // Created lazily with today as both start and end date and an empty list, then reused,
            // so later openings show the same frame instance.
            if (ordersFrame == null) {
                LocalDate startDate = LocalDate.now();
                ordersFrame = new OrdersFrame(startDate, startDate, Collections.emptyList());
            }
            ordersFrame.setVisible(true);
        });
        ticketReturn.addActionListener(e -> {
            // Returns require a started shift; the dialog is built on first use and then reused.
            if (!shiftStarted()) return;
            if (returnDialog == null)
                returnDialog = new ReturnTicketDialog(this, Dialog.ModalityType.APPLICATION_MODAL);
            returnDialog.setVisible(true);
        });
        printerSettings.addActionListener(e -> GUICommons.showPrinterChoosingDialog(this));
        blankSettings.addActionListener(e -> GUICommons.showBlankChoosingDialog(this));
        frontendSettings.addActionListener(e -> {
            // The cart counts as non-empty unless the status is RESERVE with no reserve held. For
            // example, ORDER status gives true and blocks the switch, and a null status before
            // initCassa answers also gives true.
            boolean notEmptyCart = cartStatus != CartStatus.RESERVE || currentReserve != null;
            if (notEmptyCart) {
                GUICommons.showMessageDialog(this, "Корзина не пуста, смена интерфейса невозможна.");
                return;
            }
            frontendDialog.setVisible(true);
        });
        // The status-bar reload button re-runs the full initCassa load.
        statusBarPanel.addReloadButtonActionListener(e -> initCassa());

        // The shift items start the chains in startCashierWorkShift and endCashierWorkShift;
        // setShiftStarted keeps one of the two enabled at a time.
        openShift.addActionListener(e -> startCashierWorkShift());
        closeShift.addActionListener(e -> endCashierWorkShift());
        terminalSettings.addActionListener(e -> terminalSettingsDialog.setVisible(true));
        kktSettings.addActionListener(e -> kktSettingsDialog.setVisible(true));
    }

    /**
     * Shows the frame and brings it up to date in a fixed order: detach the commission row, show
     * the window, listen to the action list, load cassa data, try the Jacob library, initialise
     * printing, then check the terminal and fiscal register, each after its preferences are filled
     * in.
     */
    public void startWork() {
        // Removing the commission labels and invalidating before setVisible keeps them out of the
        // first layout.
        commisssionLabel.getParent().remove(commisssionLabel);
        commisionPriceLabel.getParent().remove(commisionPriceLabel);
        invalidate();
        repaint();

        setVisible(true);
        actionsPanel.setActionSelectListener(this);

        initCassa();

        /* подгрузка библиотеки Jacob */
        try {
            // A load failure is not fatal: a 32-bit JVM gets an error dialog, while on other JVMs
            // a console note says the terminal and register modules are not supported on 64-bit
            // Java.
            JacobLibrary.load();
        } catch (Throwable t) {
            if (CassaUtil.is32JVM()) {
                GUICommons.showErrorDialog(this, "Не удалось загрузить библиотеку Jacob", t);
            } else {
                System.out.println("Подключаемые модули (платежный терминал, кассовый аппарат) не поддерживаются в 64-битной версии Java");
            }
        }

        GUICommons.requestPrintingInit(this);

        // Each preference check runs before its device check: checkTerminalParams turns a missing
        // preference into false so checkTerminal returns quietly, and checkKKTParams hands port,
        // department and password to the fiscal register class before checkKKT connects.
        checkTerminalParams();
        checkTerminal();
        checkKKTParams();
        checkKKT();
    }

    /**
     * A missing connected-terminal preference is stored as false, so later reads see a definite
     * value.
     */
    private void checkTerminalParams() {
        if (Pref.getConnectedTerminal() == null) Pref.setConnectedTerminal(false);
    }

    /**
     * Needs Env.loginUser and throws without it; the cashier name is sent as surname then name.
     * With the register connected and port, department and admin password all stored, they are
     * handed to the register class; if any is missing the settings dialog opens instead, and with
     * the register not connected nothing is handed over.
     */
    private void checkKKTParams() {
        Boolean connectedKKT = Pref.getConnectedKKT();
        // A null preference is saved as false and the local copy updated in the same step, so the
        // later test reads false instead of unboxing null.
        if (connectedKKT == null)
            Pref.setConnectedKKT(connectedKKT = false);
        if (Env.loginUser == null)
            throw new IllegalStateException("не задан LoginUser");
        FiscalRegShtrihM.setCashierName(Env.loginUser.getSurname() + " " + Env.loginUser.getName());
        Integer kktComPort = Pref.getKKTComPort();
        Integer kktDepartment = Pref.getKKTDepartment();
        String kktPasswordAdmin = Pref.getKKTPasswordAdmin();
        if (connectedKKT && kktComPort != null && kktDepartment != null && kktPasswordAdmin != null) {
            FiscalRegShtrihM.setComPort(kktComPort);
            FiscalRegShtrihM.setDepartment(kktDepartment);
            FiscalRegShtrihM.setPasswordAdmin(kktPasswordAdmin);
        } else if (connectedKKT) {
            kktSettingsDialog.setVisible(true);
        }
    }

    /**
     * Loads the whole cassa state in one request: the reply replaces the global login user, shift,
     * fiscal data and template set, sets the shift menu items, rebuilds the filters for the saved
     * city and rebuilds the cart. A failure reports through onFail, which ends the wait.
     */
    private void initCassa() {
        countedWaitingDialog.operationStarted();
        NetManager.getInitCassa(new GetInitCassaListener() {
            @Override
            public void onGetInitCassa(
                    @NotNull LoginUser loginUserObj, @NotNull Set<String> templateSet,
                    @Nullable CassaCashierWorkShift actualWorkShift,
                    @NotNull Map<CassaCity, List<CassaActionActual>> cityActionListMap,
                    @Nullable CassaReserve reserve, @Nullable CassaOrder order, @Nullable CassaFiscal fiscal) {
                Env.actualWorkShift = actualWorkShift;
                Env.loginUser = loginUserObj;
                Env.fiscal = fiscal;
                Env.templateSet = Collections.unmodifiableSet(templateSet);
                // The shift menu follows the server: an open shift disables Open and enables
                // Close.
                setShiftStarted(Env.actualWorkShift != null);

                MainFrame.this.cityActionListMap = cityActionListMap;
                // getCity returns null when the saved id is missing from the reply, and
                // setUpFilters then picks the first city and saves it.
                CassaCity city = getCity(cityActionListMap.keySet(), cityId);
                setUpFilters(cityActionListMap, city);
                // An order takes precedence: with both an order and a reserve, the cart shows the
                // order under the order timeout, while the reserve is still stored in
                // currentReserve below. With neither, the status becomes RESERVE and the cart maps
                // are left as they were.
                if (order != null) {
                    cartStatus = CartStatus.ORDER;
                    currentOrder = order;
                    setCart(order);
                    setReservationUtils(order);
                } else {
                    cartStatus = CartStatus.RESERVE;
                    if (reserve != null) {
                        setCart(reserve);
                        setReservationUtils(reserve);
                    }
                }
                // Runs after the cart is rebuilt so buttons, timer, total and ticket count match
                // it.
                invalidateLeftSeats();

                MainFrame.this.currentReserve = reserve;
                MainFrame.this.currentOrder = order;

                // A connected register needs fiscal data from the server; without it the
                // preference is switched to autonomous and the cashier is told.
                Boolean connectedKKT = Pref.getConnectedKKT();
                if (fiscal == null && connectedKKT != null && connectedKKT) {
                    Pref.setConnectedKKT(false);
                    GUICommons.showMessageDialog(MainFrame.this, "Тип ККТ был изменен на \"Автономный\", т. к. от сервера не были получен НДС");
                }

                // A thermal template remembered locally but absent from the server's template set
                // is cleared so a new one can be chosen.
                String templateName = TicketPrinting.getThermoTemplateNameOrNull();
                if (templateName != null && !(Env.templateSet.contains(templateName))) {
                    TicketPrinting.setThermoTemplateName(null);
                    GUICommons.showMessageDialog(MainFrame.this, "Выберите новый шаблон для Касса: выбранный ранее отсутствует на сервере!");
                }
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onGetInitCassaFailed(NetException e) {
                onFail("не удалось инициализировать Кассу", e);
            }
        }, 500, 500, 200);
        countedWaitingDialog.show();
    }

    /**
     * Вызывается напрямую из кода!
     */
    @Override
    public void checkTerminal() {
        Boolean connectedTerminal = Pref.getConnectedTerminal();
        if (connectedTerminal == null || !connectedTerminal)
            return;

        countedWaitingDialog.operationStarted();
        PinPadSberbank.check(new PinPadCheckListener() {
            @Override
            public void onSuccess() {
                statusBarPanel.showPOSReady(true);
                Env.posReady = true;
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(Exception e) {
                statusBarPanel.showPOSReady(false);
                Env.posReady = false;
                countedWaitingDialog.operationEnd();
                GUICommons.showErrorDialog(MainFrame.this, e.getMessage(), e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                statusBarPanel.showPOSReady(false);
                Env.posReady = false;
                e.printStackTrace();
                countedWaitingDialog.operationEnd();
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * Вызывается напрямую из кода!
     */
    @Override
    public void checkKKT() {
        Boolean connectedKKT = Pref.getConnectedKKT();
        if (connectedKKT == null || !connectedKKT)
            return;

        countedWaitingDialog.operationStarted();
        FiscalRegShtrihM.connected(new ConnectedListener() {
            @Override
            public void onConnected() {
                statusBarPanel.showKKTReady(true);
                Env.kktReady = true;
                getSerialNumberKKT(null);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                statusBarPanel.showKKTReady(false);
                Env.kktReady = false;
                countedWaitingDialog.operationEnd();
                GUICommons.showErrorDialog(MainFrame.this,"не удалось подключиться к ККТ", e);
            }

            @Override
            public void onUnexpectedError(@NotNull Exception e) {
                statusBarPanel.showKKTReady(false);
                Env.kktReady = false;
                e.printStackTrace();
                countedWaitingDialog.operationEnd();
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * Fetches a fresh city-to-actions map and rebuilds the filters for the given city; the map
     * goes straight to setUpFilters and is not stored in cityActionListMap, so onChange(CassaCity)
     * keeps using the map from initCassa.
     */
    private void loadEventsAndSetUpFilters(@Nullable CassaCity city) {
        countedWaitingDialog.operationStarted();
        NetManager.getCityActionListMap(new GetCityActionListMapListener() {
            @Override
            public void onGetCityActionListMap(@NotNull Map<CassaCity, List<CassaActionActual>> cityActionListMap) {
                setUpFilters(cityActionListMap, city);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onGetCityActionListMapFailed(NetException e) {
                onFail("не удалось загрузить фильтры представлений с сервера", e);
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * With no city given, the first key the map's key set yields is taken and saved as the
     * preferred city; with an empty map the city stays null. A city missing from the map gives an
     * empty action list, so the panels show nothing. The kinds and venues offered come from the
     * chosen city's actions.
     */
    private void setUpFilters(@NotNull Map<CassaCity, List<CassaActionActual>> cityActionListMap,
                              @Nullable CassaCity selectedCity) {
        if (selectedCity == null) {
            Set<CassaCity> citySet = cityActionListMap.keySet();
            if (!citySet.isEmpty()) {
                selectedCity = citySet.iterator().next();
                Pref.saveCityId(selectedCity.getId());
            }
        }
        List<CassaActionActual> cityActionList = cityActionListMap.get(selectedCity);
        if (cityActionList == null) cityActionList = Collections.emptyList();
        Set<KindObj> kindSet = createKindSet(cityActionList);
        Set<CassaVenue> venueSet = createVenueSet(cityActionList);
        filtersPanel.refresh(kindSet, venueSet, cityActionListMap.keySet(), selectedCity);

        // currentActionsList is replaced before filtering because filterActions reads it; the
        // filter panel's current validator then decides what actionsPanel shows.
        currentActionsList.clear();
        currentActionsList.addAll(cityActionList);
        List<CassaActionActual> filtratedActions = filterActions(filtersPanel.getValidator());
        actionsPanel.refresh(filtratedActions);
        // Starts a repainter that redraws actionsPanel about three times a second for roughly five
        // seconds (15 sleeps of 333 ms) after the refresh.
        new ActionImageRepainter().execute();
        invalidate();
        repaint();
    }

    /**
     * Distinct kinds among the city's actions, offered as filter choices; the HashSet drops
     * repeats.
     */
    @NotNull
    private Set<KindObj> createKindSet(@NotNull List<CassaActionActual> cityActionList) {
        Set<KindObj> kindSet = new HashSet<>();
        for (CassaActionActual actionActual : cityActionList) {
            kindSet.add(actionActual.getKind());
        }
        return kindSet;
    }

    /**
     * Venues are collected from every event of every action, so an action playing at two venues
     * contributes both.
     */
    @NotNull
    private Set<CassaVenue> createVenueSet(@NotNull List<CassaActionActual> cityActionList) {
        Set<CassaVenue> venueSet = new HashSet<>();
        for (CassaActionActual actionActual : cityActionList) {
            for (CassaActionEventActual eventActual : actionActual.getActionEventList()) {
                venueSet.add(eventActual.getVenue());
            }
        }
        return venueSet;
    }

    /**
     * A null saved id or an id not among the cities returns null, which setUpFilters treats as no
     * choice.
     */
    @Nullable
    private CassaCity getCity(@NotNull Set<CassaCity> citySet, @Nullable Long cityId) {
        if (cityId == null) return null;
        for (CassaCity city : citySet) {
            if (city.getId() == cityId)
                return city;
        }
        return null;
    }

    /**
     * A new PaymentDialog is built per click with the cart maps, the timer and this frame passed
     * four times as listener. It is added to reservationUtils and refresh is called before
     * setVisible; paymentDialogCancelled or onReservationEmpty detach it again.
     */
    private void showPaymentDialog(@NotNull CartStatus cartStatus, @Nullable CassaReserve reserve,
                                   @Nullable CassaOrder order) {
        currentPaymentDialog =
                new PaymentDialog(this, cartStatus, reserve, order, reservationUtils,
                        Dialog.ModalityType.APPLICATION_MODAL, currentSeats, currentUnseats,
                        this, this, this, this);
        reservationUtils.addListener(currentPaymentDialog);
        reservationUtils.refresh();
        currentPaymentDialog.setVisible(true);
    }

    /**
     * Opening an action needs a started shift and a cart that is not an order. The venue count
     * picks the view: more than one goes to processCombined, which also asks for a venue; exactly
     * one goes to processUnseat when the kind name is "Экскурсии" and to processSeat otherwise.
     * With zero venues the action and seat panel are set but the view does not change.
     */
    @Override
    public void onSelect(CassaActionActual action) {
        if (!shiftStarted()) return;

        if (cartStatus == CartStatus.ORDER) {
            GUICommons.showMessageDialog(null, "Нельзя добронировать в уже созданный заказ");
            return;
        }

        // kdp is cleared so an earlier action's value is not reused; for KDP actions the test
        // below reads it right after the dialog's setVisible returns, so it relies on onKdpSet
        // having been called by then. A null value leaves the action unopened.
        kdp = null;
        if (action.isKdp()) {
            KdpTypingDialog kdpDialog = new KdpTypingDialog(this, this);
            kdpDialog.setVisible(true);
        }
        if (!action.isKdp() || kdp != null) {
            selectedAction = action;
            int venuesAmount = action.getVenueMap().size();
            eventSeatPanel.setAction(action);
            buttonsLayout.show(buttonsPanel, clearButtonCard);
            if (venuesAmount > 1) {
                processCombined(action);
            } else if (venuesAmount == 1) {
                if (action.getKind().getName().equals("Экскурсии"))
                    processUnseat(action);
                else
                    processSeat(action);
            }
        }
    }

    /**
     * Stores the value read by onSelect and sent with later reservations and plan loads.
     */
    @Override
    public void onKdpSet(@Nullable Integer kdp) {
        this.kdp = kdp;
    }

    /**
     * Remembers the city in the field and in preferences, then rebuilds the filters from the map
     * cached by initCassa without a new request.
     */
    @Override
    public void onChange(@NotNull CassaCity city) {
        cityId = city.getId();
        Pref.saveCityId(cityId);
        setUpFilters(cityActionListMap, city);
    }

    /**
     * Refilters the cached action list locally; no request is made.
     */
    @Override
    public void onChange(FilterChangeListener.ActionValidator validator) {
        actionsPanel.refresh(filterActions(validator));
        new ActionImageRepainter().execute();
    }

    /**
     * Which loads run depends on the event: without a placement URL only place-less categories
     * load; with a URL and a combined plan both categories and the SVG load; with a URL and no
     * combined plan only the SVG loads. Each load has its own wait operation, and setTime runs
     * right away, before either reply.
     */
    @Override
    public void onChange(@NotNull CassaActionEventActual eventActual) {
        selectedActionEvent = eventActual;

        if (eventActual.getPlacementUrl() == null || eventActual.isCombinedPlan()) {
            countedWaitingDialog.operationStarted();
            NetManager.getCategoryPriceList(new GetCategoryPriceListListener() {
                @Override
                public void onGetCategoryPriceList(@NotNull List<CassaCategoryPriceActual> categoryPriceList) {
                    eventSeatPanel.setUnseatCategories(categoryPriceList, eventActual.getCurrency());
                    // Place-less picks already in the cart for this event are put back on the
                    // category panel so it matches the cart list.
                    SelectedUnseats selectedUnseats = currentUnseats.get(eventActual);
                    if (selectedUnseats != null)
                        eventSeatPanel.setSelectedUnseats(selectedUnseats.getUnseats(), false);
                    countedWaitingDialog.operationEnd();
                }

                @Override
                public void onGetCategoryPriceListFailed(NetException e) {
                    onFail("не удалось загрузить список безместовых ценовых категорий для представления", e);
                }
            }, eventActual.getId());
            countedWaitingDialog.show();
        }
        if (eventActual.getPlacementUrl() != null) {
            countedWaitingDialog.operationStarted();
            NetManager.loadSvg(eventActual, kdp, new GetSvgListener() {
                @Override
                public void onGetSvg(@NotNull byte[] svgData) {
                    eventSeatPanel.setSvg(svgData, eventActual.isCombinedPlan());
                    // Selected seats are looked up for the event selected when the plan arrives,
                    // not the eventActual captured by this callback.
                    SelectedSeats selectedSeats = currentSeats.get(selectedActionEvent);
                    if (selectedSeats != null) {
                        eventSeatPanel.setSelectedSeats(selectedSeats.getSeats());
                    }
                    countedWaitingDialog.operationEnd();
                }

                @Override
                public void onGetSvgFailed(@NotNull Exception e) {
                    // On failure the fallback image is shown. A MalformedURLException cause gets
                    // its own dialog and ends the wait here; any other error goes through onFail,
                    // which also ends it.
                    eventSeatPanel.setSvg(planFailedBytes, eventActual.isCombinedPlan());
                    Throwable cause = e.getCause();
                    if (cause instanceof MalformedURLException) {
                        JOptionPane.showMessageDialog(MainFrame.this, "URL схемы зала содержит ошибку", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        countedWaitingDialog.operationEnd();
                        return;
                    }
                    onFail("не удалось загрузить схему зала", e);
                }
            });
            countedWaitingDialog.show();
        }
        eventSeatPanel.setTime(eventActual);
    }

    /**
     * Passes the venue picked in the event selector on to the seat panel.
     */
    @Override
    public void onChange(@NotNull CassaVenue venue) {
        eventSeatPanel.setVenue(venue);
    }

    /**
     * Takes the reserve the dialog hands back, returns to the action list and rebuilds the cart
     * list from the current maps, which this method does not change. The dialog is detached from
     * the timer before it is hidden.
     */
    @Override
    public void paymentDialogCancelled(@NotNull PaymentDialog paymentDialog, @Nullable CassaReserve reserve) {
        setReserve(reserve);
        showSelectingAction();
        currentActionSeatsPanels.clear();
        for (SelectedSeats selectedSeats : currentSeats.values()) {
            for (SeatInfo seatInfo : selectedSeats.getSeats()) {
                currentActionSeatsPanels.addSeat(selectedSeats, seatInfo);
            }
        }
        for (SelectedUnseats selectedUnseats : currentUnseats.values()) {
            HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats = selectedUnseats.getUnseats();
            for (Map.Entry<TariffCategoryPrice<?>, Set<UnseatInfo>> entry : unseats.entrySet()) {
                for (UnseatInfo unseat : entry.getValue()) {
                    currentActionSeatsPanels.addUnseat(selectedUnseats, unseat);
                }
            }
        }
        invalidateLeftSeats();
        invalidate();
        repaint();

        reservationUtils.removeListener(paymentDialog);
        paymentDialog.setVisible(false);
    }

    /**
     * RESERVE rebuilds the cart from the given reserve, null included; ORDER requires an order,
     * rebuilds from it and returns to the action list. Any other status only updates the three
     * fields.
     */
    @Override
    public void onCartChanged(@NotNull CartStatus status, @Nullable CassaReserve reserve, @Nullable CassaOrder order) {
        cartStatus = status;
        currentReserve = reserve;
        currentOrder = order;
        if (status == CartStatus.RESERVE) {
            setCart(reserve);
        } else if (status == CartStatus.ORDER) {
            if (currentOrder == null)
                throw new IllegalArgumentException("null order");
            setCart(order);
            showSelectingAction();
        }
    }

    /**
     * Derives percentages for the cart list from order totals, scaled to the cart currency's
     * fraction digits with HALF_UP; Env.cartCurrency must be set, which setCart(CassaOrder) does
     * first. Example with 2 digits: price 1000, discount 100, service charge 45 gives 100*100/1000
     * = 10.00 and 45*100/(1000-100) = 5.00, each passed to zeroScaleUnnecessary. A zero total sets
     * both to zero without dividing.
     */
    private void setOrderSeatPrices(@NotNull CassaOrder order) {
        BigDecimal discountPercent, serviceChargePercent;
        if (order.getTotalSum().compareTo(BigDecimal.ZERO) == 0) {
            discountPercent = BigDecimal.ZERO;
            serviceChargePercent = BigDecimal.ZERO;
        } else {
            discountPercent = zeroScaleUnnecessary(order.getDiscount().multiply(HUNDRED)
                    .divide(order.getPrice(), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));
            serviceChargePercent = zeroScaleUnnecessary(order.getServiceCharge().multiply(HUNDRED)
                    .divide(order.getPrice().subtract(order.getDiscount()), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));
        }
        currentActionSeatsPanels.refresh(discountPercent, serviceChargePercent);
    }

    /**
     * Resets the cart to an empty reservation, hides and detaches the current payment dialog and
     * clears the local maps; it uses currentPaymentDialog directly, so a payment dialog must have
     * been opened.
     */
    @Override
    public void onReservationEmpty() {
        cartStatus = CartStatus.RESERVE;
        currentReserve = null;
        currentOrder = null;

        currentPaymentDialog.setVisible(false);
        reservationUtils.removeListener(currentPaymentDialog);
        clearSeatsRepresentation();
        showSelectingAction();
    }

    /**
     * A paid order is handled the same way as an emptied cart.
     */
    @Override
    public void onPaymentAccepted(long paidOrder) {
        onReservationEmpty();
    }

    /**
     * Both parts go through ReservationUtils.minPairDigits before display. At 0 minutes 0 seconds
     * the cart is reset with onCartChanged(RESERVE, null, null), which clears the maps and stops
     * the timer through invalidateLeftSeats, and the action list is shown.
     */
    @Override
    public void onReservationChanged(int leftMinutes, int leftSeconds) {
        reservationTimeLabel.setText(ReservationUtils.minPairDigits(leftMinutes) + ":" + ReservationUtils.minPairDigits(leftSeconds) + " мин");
        if (leftMinutes == 0 && leftSeconds == 0) {
            onCartChanged(CartStatus.RESERVE, null, null);
            showSelectingAction();
        }
    }

    /**
     * Steps in order: currency check (may throw), tariff choice when the category has tariffs, Fan
     * ID when the event needs one, then the server reservation. A cancelled tariff choice calls
     * fail and reserves nothing. Success records the seat under the current action and event;
     * failure reloads the cart from the server. invalidateLeftSeats runs as soon as reserveSeat
     * returns.
     */
    @Override
    public void onSeatSelect(@NotNull SeatInfo seatInfo, @Nullable IDo idoListener) {
        checkCartCurrency();
        if (!seatInfo.getCategory().getTariffList().isEmpty()) {
            tariffChoosingDialog.setContent(seatInfo);
            tariffChoosingDialog.setVisible(true);
            CassaTariff chosenTariff = tariffChoosingDialog.getChosenTariff();
            if (chosenTariff == null) {
                if (idoListener != null)
                    idoListener.fail();
                return;
            }
            // The chosen tariff goes on the seat so createReservationSeat sends its id and price.
            seatInfo.setTariff(chosenTariff);
        }
        if (selectedActionEvent.isFanIdRequired()) {
            EnterFanIdDialog.showEnterDialog(SeatPanel.getLabelText(seatInfo),
                    SeatPanel.getTariffLabelText(seatInfo),
                    SeatPanel.getPriceLabelText(seatInfo),
                    null);
            String fanId = EnterFanIdDialog.getFanId();
            // An empty Fan ID throws before any request, so the seat stays unreserved.
            if (fanId.isEmpty())
                throw new IllegalStateException("необходимо указать Fan ID");
            seatInfo.setFanId(fanId);
        }
        reserveSeat(seatInfo, new IDo() {
            @Override
            public void success() {
                addSeatMainRepresentation(selectedActionEvent, selectedAction, seatInfo);
                if (idoListener != null)
                    idoListener.success();
            }

            @Override
            public void fail() {
                updateCart();
                if (idoListener != null)
                    idoListener.fail();
            }
        });
        invalidateLeftSeats();
    }

    /**
     * Checks against the event currently open in the seat panel.
     */
    private void checkCartCurrency() {
        checkCartCurrency(selectedActionEvent);
    }

    /**
     * The first event checked fixes Env.cartCurrency; a different currency later throws and keeps
     * the existing one. With a connected register a non-RUB currency is reset to null before
     * throwing, as is one with negative default fraction digits, which java.util.Currency returns
     * for pseudo-currencies. Example: a RUB cart and an event priced in EUR throws the
     * single-currency error and the cart stays RUB.
     */
    private void checkCartCurrency(@NotNull CassaActionEvent event) {
        if (Env.cartCurrency == null) {
            Env.cartCurrency = event.getCurrency();
        } else if (!Env.cartCurrency.equals(event.getCurrency())) {
            throw new IllegalStateException("В заказе должны быть места с ценой в одной валюте");
        }
        //noinspection ConstantConditions
        if (Pref.getConnectedKKT() != null && Pref.getConnectedKKT().equals(Boolean.TRUE)) {
            if (!Env.cartCurrency.equals(Env.RUB)) {
                Env.cartCurrency = null;
                throw new IllegalStateException("при подключенной ККТ заказ должен быть рублёвым");
            }
        }
        if (Env.cartCurrency.getDefaultFractionDigits() < 0) {
            Env.cartCurrency = null;
            throw new IllegalStateException("касса работает только с реальными валютами");
        }
    }

    /**
     * Sends one seat with the current KDP and register serial. Success adopts the returned reserve
     * through setReserve, which updates the timer, before the callback. On failure onFail is told
     * not to end the wait and fail runs first, so onSeatSelect's updateCart starts its own
     * operation before this one ends.
     */
    private void reserveSeat(@NotNull SeatInfo seatInfo, @Nullable IDo idoListener) {
        countedWaitingDialog.operationStarted();
        NetManager.reserveByPlace(new ReservationListener() {
            @Override
            public void onReservation(@Nullable CassaReserve reserve) {
                setReserve(reserve);
                if (idoListener != null)
                    idoListener.success();
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onReservationFailed(NetException e) {
                onFail("не удалось забронировать места", e, false);
                if (idoListener != null)
                    idoListener.fail();
                countedWaitingDialog.operationEnd();
            }
        }, Collections.singletonList(createReservationSeat(seatInfo)), kdp, Env.serialNumberKKT);
        countedWaitingDialog.show();
    }

    /**
     * The expected price is the tariff price when a tariff was chosen, else the category price; a
     * 1500 category with a 1200 tariff sends the tariff id and 1200, while no tariff sends a null
     * tariff id and 1500.
     */
    private CassaReservationSeat createReservationSeat(@NotNull SeatInfo seatInfo) {
        Long tariffPlanId;
        BigDecimal expectedPrice;
        if (seatInfo.getTariff() == null) {
            tariffPlanId = null;
            expectedPrice = seatInfo.getCategory().getPrice();
        } else {
            tariffPlanId = seatInfo.getTariff().getId();
            expectedPrice = seatInfo.getTariff().getPrice();
        }
        return new CassaReservationSeat(seatInfo.getId(), tariffPlanId, expectedPrice, seatInfo.getFanId());
    }

    /**
     * Имитирует то, что произошло с бронированием на сервере,
     * а именно в локальную map (и представление в основной панели) добавляется указанное место
     */
    private void addSeatMainRepresentation(@NotNull CassaActionEvent actionEvent, @NotNull CassaAction<?> action,
                                           @NotNull SeatInfo seatInfo) {
        SelectedSeats selectedSeats =
                currentSeats.compute(actionEvent, (k, v) -> {
                    if (v == null)
                        v = new SelectedSeats(k, action, new ArrayList<>());
                    v.getSeats().add(seatInfo);
                    return v;
                });
        currentActionSeatsPanels.addSeat(selectedSeats, seatInfo);
    }

    /**
     * Метод для запроса серверу освободить место, изображенное в локальной panel
     */
    @Override
    public void onSeatRemove(@NotNull SeatInfo seatInfo, @Nullable IDo idoListener) {
        // Used from the plan, so success looks the seat up under selectedActionEvent and assumes
        // that event has an entry. When its list empties the event entry is dropped, keeping the
        // map size equal to the number of events with seats. The cart reload on failure happens in
        // unreserveById.
        IDo ido =
                new IDo() {
                    @Override
                    public void success() {
                        SelectedSeats selectedSeats = currentSeats.get(selectedActionEvent);
                        selectedSeats.getSeats().remove(seatInfo);
                        if (selectedSeats.getSeats().isEmpty()) {
                            currentSeats.remove(selectedSeats.getActionEvent());
                        }
                        currentActionSeatsPanels.removeSeat(selectedSeats, seatInfo);
                        if (idoListener != null)
                            idoListener.success();
                    }

                    @Override
                    public void fail() {
                        if (idoListener != null) {
                            idoListener.fail();
                        }
                    }
                };
        unreserveById(seatInfo.getId(), ido);
        invalidateLeftSeats();
    }

    /**
     * Удаляет место по id с сервера
     *
     * @param id  id места
     * @param ido обработчик результата
     */
    private void unreserveById(long id, @NotNull IDo ido) {
        // Releases one seat by id. On failure fail runs, the error shows without ending the wait,
        // and updateCart starts its own operation before this one ends, so the count stays above
        // zero until the reload is under way.
        countedWaitingDialog.operationStarted();
        NetManager.unReserve(new ReservationListener() {
            @Override
            public void onReservation(@Nullable CassaReserve reserve) {
                setReserve(reserve);
                ido.success();
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onReservationFailed(NetException e) {
                ido.fail();
                onFail("не удалось разбронировать место", e, false);
                updateCart();
                countedWaitingDialog.operationEnd();
            }
        }, Collections.singleton(id), Env.serialNumberKKT);
        countedWaitingDialog.show();
    }

    /**
     * Срабатывает при нажатии на кнопку удаления в Main View, вызывает дополнительно
     * удаление на сервере через unreserve
     */
    @Override
    public void onRemoveSeat(@NotNull SelectedSeats selectedSeats, @NotNull SeatInfo seatInfo) {
        // Removal from the cart list may concern any event, not only the one on the plan; the plan
        // is updated only when the seat's event is the selected one. Failure does nothing here
        // because unreserveById already reloads the cart.
        unreserveById(seatInfo.getId(), new IDo() {
            @Override
            public void success() {
                selectedSeats.getSeats().remove(seatInfo);
                if (selectedSeats.getSeats().isEmpty()) {
                    currentSeats.remove(selectedSeats.getActionEvent());
                }
                currentActionSeatsPanels.removeSeat(selectedSeats, seatInfo);
                if (selectedSeats.getActionEvent().equals(selectedActionEvent)) {
                    eventSeatPanel.removeSeat(seatInfo);
                }
            }

            @Override
            public void fail() {
            }
        });
        invalidateLeftSeats();
    }

    /**
     * Reserves one place-less ticket by category and learns its id by difference. Ids already held
     * for this tariff-category are snapshotted; after the reply, reserved seats with the same
     * category-price id and tariff that are not in the snapshot are collected, and exactly one is
     * expected. Example: holding {11, 12} and receiving {11, 12, 13} yields 13; receiving {11, 12,
     * 13, 14} yields two and throws.
     */
    @Override
    public void onAddUnseat(@NotNull TariffCategoryPrice<?> tariffCategory, @Nullable IDo iDo) {
        checkCartCurrency();
        // Events needing a Fan ID reject place-less picks before any request is sent.
        if (selectedActionEvent.isFanIdRequired())
            throw new IllegalStateException("Места без размещения не поддерживаются для событий с Fan ID");

        SelectedUnseats selectedUnseats = currentUnseats.get(selectedActionEvent);
        final Set<Long> unseatReserveSet;
        if (selectedUnseats == null || selectedUnseats.getUnseats() == null
                || selectedUnseats.getUnseats().get(tariffCategory) == null
                || selectedUnseats.getUnseats().get(tariffCategory).isEmpty()) {
            unseatReserveSet = Collections.emptySet();
        } else {
            unseatReserveSet = new HashSet<>(selectedUnseats.getUnseats().get(tariffCategory).size());
            for (UnseatInfo unseat : selectedUnseats.getUnseats().get(tariffCategory)) {
                unseatReserveSet.add(unseat.getId());
            }
        }
        countedWaitingDialog.operationStarted();
        NetManager.reserveByCategory(new ReservationListener() {
                                         @Override
                                         public void onReservation(CassaReserve reserve) {
                                             setReserve(reserve);
                                             List<CassaSeatReserve> seatReserveList = reserve.getSeatMap().get(selectedActionEvent.getId());
                                             // The waiting step ends before either rejection
                                             // below is thrown.
                                             if (seatReserveList == null) {
                                                 countedWaitingDialog.operationEnd();
                                                 throw new IllegalStateException("null reserve list for selected event");
                                             }
                                             Set<Long> newlyUnseatReserveSet = new HashSet<>();
                                             for (CassaSeatReserve seatReserve : seatReserveList) {
                                                 // Objects.equals lets a null tariff match a null
                                                 // tariff, so untariffed tickets in the category are
                                                 // compared too.
                                                 if (tariffCategory.getCategoryPrice().getId() == seatReserve.getCategoryPrice().getId()
                                                         && Objects.equals(tariffCategory.getTariff(), seatReserve.getTariff())
                                                 ) {
                                                     if (!unseatReserveSet.contains(seatReserve.getId())) {
                                                         newlyUnseatReserveSet.add(seatReserve.getId());
                                                     }
                                                 }
                                             }
                                             if (newlyUnseatReserveSet.size() != 1) {
                                                 countedWaitingDialog.operationEnd();
                                                 throw new IllegalStateException("забронировано неверное кол-во мест: " + newlyUnseatReserveSet.size());
                                             }
                                             Long unseatId = newlyUnseatReserveSet.iterator().next();
                                             UnseatInfo unseat = new UnseatInfo(unseatId, tariffCategory, null);
                                             addUnseatMainRepresentation(selectedActionEvent, selectedAction, unseat);
                                             if (iDo != null)
                                                 iDo.success();
                                             countedWaitingDialog.operationEnd();
                                         }

                                         @Override
                                         public void onReservationFailed(NetException e) {
                                             // fail runs before onFail ends the wait.
                                             if (iDo != null)
                                                 iDo.fail();
                                             onFail("забронировать место не удалось", e);
                                         }
                                     }, Collections.singletonList(createReservationCategory(tariffCategory)),
                kdp, Env.serialNumberKKT);
        countedWaitingDialog.show();
        // Runs right after the request call returns.
        invalidateLeftSeats();
    }

    /**
     * Asks for a quantity of 1 in the category-price, with the tariff id when there is a tariff
     * and the tariff-category's price as the expected price.
     */
    public CassaReservationCategory createReservationCategory(@NotNull TariffCategoryPrice<?> tariffCategory) {
        return new CassaReservationCategory(tariffCategory.getCategoryPrice().getId(),
                tariffCategory.getTariff() == null ? null : tariffCategory.getTariff().getId(),
                tariffCategory.getPrice(), 1);
    }

    /**
     * Имитирует то, что произошло с бронированием на сервере,
     * а именно в локальную map (и представление в основной панели)
     * добавляется указанное место
     */
    private void addUnseatMainRepresentation(@NotNull CassaActionEvent actionEvent, @NotNull CassaAction<?> action,
                                             @NotNull UnseatInfo unseat) {
        SelectedUnseats selectedUnseats = currentUnseats.computeIfAbsent(actionEvent,
                k -> new SelectedUnseats(new HashMap<>(), k, action, k.getVenue()));
        selectedUnseats.getUnseats().compute(unseat.getTariffCategoryPrice(), (k, unseatSet) -> {
            if (unseatSet == null) {
                unseatSet = new HashSet<>();
            }
            unseatSet.add(unseat);
            return unseatSet;
        });
        currentActionSeatsPanels.addUnseat(selectedUnseats, unseat);
    }

    /**
     * Метод для запроса серверу освободить место, изображенное в локальной panel.
     * Нужен для клика в БЕЗместовой схеме
     */
    @Override
    public void onRemoveUnseat(@NotNull TariffCategoryPrice<?> tariffCategoryPrice, @Nullable IDo iDo) {
        SelectedUnseats selectedUnseats = currentUnseats.get(selectedActionEvent);
        if (selectedUnseats == null)
            return; /* не должно такого быть */

        HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats = selectedUnseats.getUnseats();
        Set<UnseatInfo> unseatSet = unseats.get(tariffCategoryPrice);
        if (unseatSet == null)
            return; /* не должно такого быть */
        if (unseatSet.isEmpty())
            throw new IllegalStateException("пустой список забронированных в данной категории");

        UnseatInfo unseat = unseatSet.iterator().next();
        unreserveById(unseat.getId(), new IDo() {
            @Override
            public void success() {
                if (unseatSet.size() == 1) {
                    unseats.remove(tariffCategoryPrice);
                    if (unseats.isEmpty()) {
                        currentUnseats.remove(selectedUnseats.getActionEvent());
                    }
                }
                else {
                    unseatSet.remove(unseat);
                }
                currentActionSeatsPanels.removeUnseat(selectedUnseats, tariffCategoryPrice, unseat);
                if (iDo != null)
                    iDo.success();
            }

            @Override
            public void fail() {
                if (iDo != null)
                    iDo.fail();
            }
        });
        invalidateLeftSeats();
    }

    /**
     * Срабатывает при нажатии на кнопку удаления в Main View, вызывает дополнительно
     * удаление на сервере через unreserve.
     * Нужен для клика в БЕЗместовой схеме
     */
    @Override
    public void onUnseatRemove(@NotNull SelectedUnseats selectedUnseats,
                               @NotNull TariffCategoryPrice<?> tariffCategoryPrice, @NotNull UnseatInfo unseat) {
        HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats = selectedUnseats.getUnseats();
        Set<UnseatInfo> unseatSet = unseats.get(tariffCategoryPrice);
        if (unseatSet == null)
            throw new IllegalStateException("список забронированных мест не найден");
        unreserveById(unseat.getId(), new IDo() {
            @Override
            public void success() {
                if (unseatSet.size() == 1) {
                    unseats.remove(tariffCategoryPrice);
                    if (unseats.isEmpty()) {
                        currentUnseats.remove(selectedUnseats.getActionEvent());
                    }
                }
                else {
                    unseatSet.remove(unseat);
                }
                currentActionSeatsPanels.removeUnseat(selectedUnseats, tariffCategoryPrice, unseat);
                eventSeatPanel.decreaseUnseatAmount(tariffCategoryPrice);
            }

            @Override
            public void fail() {
            }
        });
        invalidateLeftSeats();
    }

    /**
     * Устанавливает переданную корзину в качестве корзины покупателя,
     * изменяет соответсвующие инструменты {@link ReservationUtils}.
     *
     * @param reserve корзина покупателя
     */
    private void setReserve(@Nullable CassaReserve reserve) {
        setReservationUtils(reserve);
        currentReserve = reserve;
    }

    /**
     * Reloads the server cart and rebuilds local state from it; failed seat reservations and
     * releases call this to resynchronise.
     */
    private void updateCart() {
        countedWaitingDialog.operationStarted();
        NetManager.getCart(new GetCartListener() {
            @Override
            public void onGetCart(@Nullable CassaReserve data) {
                setCart(data);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onGetCartFailed(NetException e) {
                onFail("не удалось загрузить корзину покупателя с сервера", e);
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * Rebuilds the local maps and cart list from a server reserve. Fan IDs are collected first and
     * reattached by seat id, so a seat kept across the rebuild keeps its Fan ID. The currency is
     * reset and checked against every event before seats are added, so a mixed-currency reserve
     * throws before the maps are filled.
     */
    private void setCart(@Nullable CassaReserve reserve) {
        Map<Long, String> seatFanIdMap = getSeatFanIdMap();

        currentReserve = reserve;
        currentActionSeatsPanels.clear();
        currentActionSeatsPanels.invalidate();
        currentActionSeatsPanels.repaint();
        currentSeats.clear();
        currentUnseats.clear();
        Env.cartCurrency = null;
        if (reserve != null) {
            { /* проверяем валюту в реальной корзине */
                for (CassaAction<CassaActionEvent> cartAction : reserve.getActionList()) {
                    for (CassaActionEvent cartEvent : cartAction.getActionEventList())
                        checkCartCurrency(cartEvent);
                }
            }
            Map<Long, List<CassaSeatReserve>> seatMap = reserve.getSeatMap();
            for (CassaAction<CassaActionEvent> cartAction : reserve.getActionList()) {
                for (CassaActionEvent cartEvent : cartAction.getActionEventList()) {
                    // Placement seats need a location and throw without one; the others become
                    // place-less tickets keyed by category-price and tariff.
                    for (CassaSeatReserve seat : seatMap.get(cartEvent.getId())) {
                        String fanId = seatFanIdMap.get(seat.getId());
                        if (seat.getCategoryPrice().isPlacement()) {
                            CassaSeatLocation seatLocation = seat.getLocation();
                            if (seatLocation == null)
                                throw new IllegalStateException("место с размещением не имеет координат (seatId=" + seat.getId() + ")");
                            addSeatMainRepresentation(cartEvent, cartAction,
                                    new SeatInfo(new Category(seat.getId(),
                                            seat.getCategoryPrice().getPrice(), seat.getCategoryPrice().getName(), null, ""),
                                            seat.getTariff(), seatLocation.getNumber(), seatLocation.getSector(),
                                            seatLocation.getRow(), seat.getId(), null, fanId));
                        } else {
                            addUnseatMainRepresentation(cartEvent, cartAction, new UnseatInfo(seat.getId(),
                                    new TariffCategoryPrice<>(seat.getCategoryPrice(), seat.getTariff()), fanId));
                        }
                    }
                }
            }
        } else {
            seatFanIdMap.clear();
        }
        // The timer and buttons follow the rebuilt maps, and the plan selection is reset to match
        // them.
        invalidateLeftSeats();
        resetEventRepresentation();
    }

    /**
     * Rebuilds from an order: the currency is taken from the order instead of checked, seats come
     * from the seat list or, when that is empty, from the tickets' seats, and percentages are
     * shown with removal turned off. currentReserve is not touched here.
     */
    private void setCart(@NotNull CassaOrder order) {
        Map<Long, String> seatFanIdMap = getSeatFanIdMap();

        currentOrder = order;
        currentActionSeatsPanels.clear();
        currentActionSeatsPanels.invalidate();
        currentActionSeatsPanels.repaint();
        currentSeats.clear();
        currentUnseats.clear();
        Env.cartCurrency = order.getCurrency();
        if (!order.getSeatList().isEmpty()) {
            for (CassaSeatOrder seat : order.getSeatList()) {
                String fanId = seatFanIdMap.get(seat.getId());
                addMainRepresentation(seat, fanId);
            }
        } else {
            for (CassaTicket ticket : order.getTicketList()) {
                String fanId = seatFanIdMap.get(ticket.getSeat().getId());
                addMainRepresentation(ticket.getSeat(), fanId);
            }
        }
        invalidateLeftSeats();
        setOrderSeatPrices(order);
        currentActionSeatsPanels.setSeatsRemovable(false);
        resetEventRepresentation();
    }

    /**
     * визуально сбрасывает выбор безместных & местных мест, расставленных по последнему выбранному представлению,
     * на соответствие между панелью с списком текущих мест ({@link CurrentActionSeatsPanels})
     */
    private void resetEventRepresentation() {
        SelectedUnseats selectedUnseats = currentUnseats.get(selectedActionEvent);
        eventSeatPanel.setSelectedUnseats(selectedUnseats != null ? selectedUnseats.getUnseats() : Collections.emptyMap(), true);
        SelectedSeats selectedSeats = currentSeats.get(selectedActionEvent);
        eventSeatPanel.setSelectedSeats(selectedSeats != null ? selectedSeats.getSeats() : Collections.emptyList());
    }

    /**
     * The seat's event is taken as the first event in its action's event list.
     */
    private void addMainRepresentation(@NotNull CassaSeatOrder seat, @Nullable String fanId) {
        CassaActionEvent seatEvent = seat.getAction().getActionEventList().get(0);
        if (seat.getCategoryPrice().isPlacement()) {
            CassaSeatLocation seatLocation = seat.getLocation();
            if (seatLocation == null)
                throw new IllegalStateException("место с размещением не имеет координат (seatId=" + seat.getId() + ")");
            addSeatMainRepresentation(seatEvent, seat.getAction(),
                    new SeatInfo(new Category(seat.getId(), seat.getCategoryPrice().getPrice(), seat.getCategoryPrice().getName(), null, ""),
                            seat.getTariff(), seatLocation.getNumber(), seatLocation.getSector(), seatLocation.getRow(), seat.getId(), null, fanId));
        } else {
            addUnseatMainRepresentation(seatEvent, seat.getAction(),
                    new UnseatInfo(seat.getId(),
                            new TariffCategoryPrice<>(seat.getCategoryPrice(), seat.getTariff()), fanId));
        }
    }

    /**
     * Reservation wording goes with the cart timeout and order wording with the order timeout; a
     * 600-second cart timeout, for example, calls reservationUtils.update(600).
     */
    private void setReservationUtils(@Nullable CassaReserve reserve) {
        if (reserve == null) {
            reservationUtils.stop();
        } else {
            setReservationUtils(reserve.getCartTimeout().getSeconds());
        }
        reservationTimeTextLabel.setText("Отмена брони через:");
    }

    private void setReservationUtils(@Nullable CassaOrder order) {
        if (order == null) {
            reservationUtils.stop();
        } else {
            setReservationUtils(order.getOrderTimeout().getSeconds());
        }
        reservationTimeTextLabel.setText("Отмена заказа через:");
    }

    private void setReservationUtils(long timeout) {
        reservationUtils.update(timeout);
    }

    /* проверка остались ли еще места, останавливать/запускать таймер и включить/выключить кнопки корзины */
    private void invalidateLeftSeats() {
        if (currentSeats.size() + currentUnseats.size() > 0) {
            if (!reservationUtils.isRunning())
                reservationUtils.start();
            clearButton.setEnabled(cartStatus == CartStatus.RESERVE);
            executeButton.setEnabled(true);
        } else {
            clearButton.setEnabled(false);
            executeButton.setEnabled(false);
            reservationUtils.stop();
            Env.cartCurrency = null;
        }
        refreshTotalSeatsPrice();
        refreshAmountTickets();
    }

    /**
     * A reservation is summed locally: tariff price if set, else category price, plus each
     * place-less group's sum. Example: seats at 500 and 700 plus place-less tickets worth 300 give
     * 1500, shown as "1500 RUB" because Currency prints its code. An order shows the server total;
     * a null status leaves the label unchanged.
     */
    private void refreshTotalSeatsPrice() {
        if (cartStatus == CartStatus.RESERVE) {
            BigDecimal total = BigDecimal.ZERO;
            for (SelectedSeats selectedSeats : currentSeats.values()) {
                for (SeatInfo seatInfo : selectedSeats.getSeats()) {
                    if (seatInfo.getTariff() != null) {
                        total = total.add(seatInfo.getTariff().getPrice());
                    } else {
                        total = total.add(seatInfo.getCategory().getPrice());
                    }
                }
            }
            for (SelectedUnseats selectedUnseats : currentUnseats.values()) {
                total = total.add(selectedUnseats.sum());
            }
            setTotalPriceLabel(total);
        } else if (cartStatus == CartStatus.ORDER) {
            setTotalPriceLabel(currentOrder.getTotalSum());
        }
    }

    /**
     * No currency suffix is added while Env.cartCurrency is null.
     */
    private void setTotalPriceLabel(BigDecimal total) {
        totalPriceLabel.setText(total + (Env.cartCurrency == null ? "" : " " + Env.cartCurrency));
    }

    /**
     * Counts tickets through each group's amount(), unlike invalidateLeftSeats, which counts
     * events.
     */
    private void refreshAmountTickets() {
        int total = 0;
        for (SelectedSeats selectedSeats : currentSeats.values()) {
            total += selectedSeats.amount();
        }
        for (SelectedUnseats selectedUnseats : currentUnseats.values()) {
            total += selectedUnseats.amount();
        }
        amounTicketsLabel.setText(String.valueOf(total));
    }

    /**
     * Releases the whole reservation in one request with every seat id in currentReserve's seat
     * map; the Clear button is enabled only for a reservation with picks. On success the returned
     * reserve is adopted and local picks are dropped.
     */
    private void clearSeats() {
        Set<Long> seatIds = new HashSet<>();
        for (List<CassaSeatReserve> seatReserveList : currentReserve.getSeatMap().values()) {
            for (CassaSeatReserve seatReserve : seatReserveList) {
                seatIds.add(seatReserve.getId());
            }
        }
        countedWaitingDialog.operationStarted();
        NetManager.unReserve(new ReservationListener() {
            @Override
            public void onReservation(@Nullable CassaReserve reserve) {
                setReserve(reserve);
                clearSeatsRepresentation();
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onReservationFailed(@NotNull NetException e) {
                onFail("не удалось разбронировать места", e);
            }
        }, seatIds, Env.serialNumberKKT);
        countedWaitingDialog.show();
    }

    /**
     * Drops local picks without a server call; invalidateLeftSeats then disables the buttons,
     * stops the timer and clears the currency.
     */
    private void clearSeatsRepresentation() {
        currentActionSeatsPanels.clear();
        currentActionSeatsPanels.invalidate();
        currentActionSeatsPanels.repaint();
        currentSeats.clear();
        currentUnseats.clear();
        invalidateLeftSeats();
    }

    /**
     * Flips the three card holders back to filters, action list and Clear, and starts a new image
     * repainter.
     */
    private void showSelectingAction() {
        topPanelHolderLayout.show(topPanelHolder, filterPanelCard);
        contentHolderLayout.show(contentHolderPanel, actionsCard);
        buttonsLayout.show(buttonsPanel, clearButtonCard);
        new ActionImageRepainter().execute();
    }

    /**
     * Same view switch as the single-venue cases, plus opening the venue dialog for the action.
     */
    public void processCombined(@NotNull CassaActionActual action) {
        selectActionEventsPanel.refresh(action);
        topPanelHolderLayout.show(topPanelHolder, selectActionPanelCard);
        contentHolderLayout.show(contentHolderPanel, eventSeatCard);
        buttonsLayout.show(buttonsPanel, backButtonCard);
        selectVenueDialog.showDialog(action);
    }

    /**
     * Switches to the event view with the selector filled for the action and Back in place of
     * Clear.
     */
    public void processSeat(@NotNull CassaActionActual actionActual) {
        selectActionEventsPanel.refresh(actionActual);
        topPanelHolderLayout.show(topPanelHolder, selectActionPanelCard);
        contentHolderLayout.show(contentHolderPanel, eventSeatCard);
        buttonsLayout.show(buttonsPanel, backButtonCard);
    }

    /**
     * Performs the same switch as processSeat; which panels then load depends on the event picked
     * in onChange.
     */
    public void processUnseat(@NotNull CassaActionActual actionActual) {
        selectActionEventsPanel.refresh(actionActual);
        topPanelHolderLayout.show(topPanelHolder, selectActionPanelCard);
        contentHolderLayout.show(contentHolderPanel, eventSeatCard);
        buttonsLayout.show(buttonsPanel, backButtonCard);
    }

    /**
     * Stores the register serial in Env.serialNumberKKT, which reservations, releases and the
     * server shift start send along. On error onFail ends the wait before fail runs; a null
     * callback is allowed.
     */
    private void getSerialNumberKKT(@Nullable IDo ido) {
        countedWaitingDialog.operationStarted();
        FiscalRegShtrihM.getSerialNumber(new GetSerialListener() {
            @Override
            public void onGetSerial(@NotNull String serialNumber) {
                Env.serialNumberKKT = serialNumber;
                if (ido != null)
                    ido.success();
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                onFail("не удалось получить серийный номер ККТ, " + e.getMessage(), e);
                if (ido != null)
                    ido.fail();
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * An unset register type stops with a message. A connected register goes serial number,
     * register shift, then server shift with that serial; an autonomous one clears the serial and
     * opens the server shift with null. A failing step ends the chain with an error.
     */
    private void startCashierWorkShift() {
        Boolean connectedKKT = Pref.getConnectedKKT();
        if (connectedKKT == null) {
            GUICommons.showMessageDialog(this, "Не задан тип ККТ (Подключенная, Автономная)");
            return;
        }
        if (connectedKKT) {
            getSerialNumberKKT(new IDo() {
                @Override
                public void success() {
                    startCashierWorkShiftKKT();
                }

                @Override
                public void fail() {
                }
            });
        } else {
            Env.serialNumberKKT = null;
            startCashierWorkShiftTS(null);
        }
    }

    /**
     * The server shift starts inside the register callback, and its wait operation starts before
     * this one ends.
     */
    private void startCashierWorkShiftKKT() {
        countedWaitingDialog.operationStarted();
        FiscalRegShtrihM.openCashierShift(new OpenCashierShiftListener() {
            @Override
            public void onCashierShiftOpened() {
                startCashierWorkShiftTS(Env.serialNumberKKT);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                onFail("не удалось открыть смену на ККТ, " + e.getMessage(), e);
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * Only the server's reply marks the shift open in Env and in the menu.
     */
    private void startCashierWorkShiftTS(@Nullable String serialNumber) {
        countedWaitingDialog.operationStarted();
        NetManager.startWorkShift(new StartWorkShiftListener() {
            @Override
            public void onStartWorkShift(@NotNull CassaCashierWorkShift workShift) {
                Env.actualWorkShift = workShift;
                setShiftStarted(true);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onStartWorkShiftFailed(NetException e) {
                onFail("не удалось начать смену", e);
            }
        }, serialNumber);
        countedWaitingDialog.show();
    }

    /**
     * Refused while an order or reservation is held. Closing runs pin pad (when Env.posReady),
     * register (when connected), then server, each step starting the next from its success
     * callback; an error stops the chain with a message.
     */
    private void endCashierWorkShift() {
        if (currentOrder != null || currentReserve != null) {
            GUICommons.showMessageDialog(this, "Нельзя закрыть смену пока есть забронированные места");
            return;
        }
        if (Env.posReady) {
            countedWaitingDialog.operationStarted();
            PinPadSberbank.closeShift(new PinPadListener() {
                @Override
                public void onSuccess() {
                    endCashierWorkShiftKKT();
                    countedWaitingDialog.operationEnd();
                }

                @Override
                public void onError(Exception e) {
                    onFail("Не удалось завершить смену кассира на Платежном терминале", e);
                }
            });
            countedWaitingDialog.show();
        } else {
            endCashierWorkShiftKKT();
        }
    }

    /**
     * Unlike opening, an unset register type throws here instead of showing a message.
     */
    private void endCashierWorkShiftKKT() {
        Boolean connectedKKT = Pref.getConnectedKKT();
        if (connectedKKT == null)
            throw new IllegalStateException("не задан тип ККТ (Подключенный, Автономный)");
        if (connectedKKT) {
            countedWaitingDialog.operationStarted();
            FiscalRegShtrihM.closeCashierShift(new CloseCashierShiftListener() {
                @Override
                public void onCashierShiftClosed() {
                    endCashierWorkShiftTS();
                    countedWaitingDialog.operationEnd();
                }

                @Override
                public void onError(@NotNull Exception e) {
                    onFail("не удалось закрыть смену на ККТ, " + e.getMessage(), e);
                }
            });
            countedWaitingDialog.show();
        } else {
            endCashierWorkShiftTS();
        }
    }

    /**
     * On success the local cart and view are reset, the shift is marked closed and the per-method
     * totals are shown; the wait ends before the report request starts its own operation.
     */
    private void endCashierWorkShiftTS() {
        countedWaitingDialog.operationStarted();
        NetManager.endWorkShift(new EndWorkShiftListener() {
            @Override
            public void onEndWorkShift(@NotNull CassaCashierWorkShift workShift,
                                       @NotNull Map<Integer, Map<Currency, BigDecimal>> paymentMethodCurrencySumMap) {
                clearSeatsRepresentation();
                showSelectingAction();
                setShiftStarted(false);
                Env.actualWorkShift = null;
                showWorkShiftStatistics(paymentMethodCurrencySumMap);
                countedWaitingDialog.operationEnd();
                generateWorkShiftReport(workShift.getStartDate(), workShift.getEndDate());
            }

            @Override
            public void onEndWorkShiftFailed(@NotNull NetException e) {
                onFail("не удалось завершить смену", e);
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * Shift instants are turned into local times in Env.zoneId and set as the report's date range
     * with SALES period type. The 13-slot request array fills slots 0 to 3, 6 and 7, leaving the
     * rest null. The returned orders feed FORM_5; a build failure shows an error without ending
     * the wait, which ends right after.
     */
    private void generateWorkShiftReport(@NotNull Instant fromDate, @NotNull Instant toDate) {
        LocalDateTime fromDateLDT = ZonedDateTime.ofInstant(fromDate, Env.zoneId).toLocalDateTime();
        LocalDateTime toDateLDT = ZonedDateTime.ofInstant(toDate, Env.zoneId).toLocalDateTime();
        FilterManager.setDateFrom(fromDateLDT);
        FilterManager.setDateTo(toDateLDT);
        FilterManager.setPeriodType(EPeriodType.SALES.name());

        Object[] obj = new Object[13];
        obj[0] = false;
        obj[1] = fromDateLDT; //дата начала действ. смены
        obj[2] = toDateLDT; //дата конца действ. смены
        obj[3] = true;
        obj[6] = Env.loginUser.getAuthorityId();  //ид работника
        obj[7] = Env.cassaUser.getFrontend().getId(); //ид интерфейса
        countedWaitingDialog.operationStarted();
        NetManager.getOrderList1(new GetOrderList1Listener() {
            @Override
            public void onGetOrderList1(@NotNull List<OrderObj> orderList) {
                ExcelBuildManager.setOrderListFilter(orderList);
                try {
                    ExcelBuildManager.build(EForm.FORM_5);
                } catch (Exception e) {
                    onFail("не удалось сохранить отчет №5", e, false);
                }
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onGetOrderList1Failed(NetException e) {
                onFail("не удалось загрузить заказы для отчета по рабочей смене", e);
            }
        }, obj);
        countedWaitingDialog.show();
    }

    /**
     * Lists cash and POS totals by payment method id; the unknown-method line appears only when
     * key 0 is present, and missing cash or POS entries print as 0.
     */
    private void showWorkShiftStatistics(Map<Integer, Map<Currency, BigDecimal>> paymentMethodCurrencySumMap) {
        JOptionPane.showMessageDialog(this,
                "Наличные:" + stringView(paymentMethodCurrencySumMap.get(PaymentMethod.CASH.getId())) +
                        "\nPOS-Терминал:" + stringView(paymentMethodCurrencySumMap.get(PaymentMethod.POS.getId())) +
                        (paymentMethodCurrencySumMap.get(0) == null ? ""
                                : "\nНеизвестно:" + stringView(paymentMethodCurrencySumMap.get(0))),
                "Статистика смены", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Null gives " 0"; otherwise a newline and then one indented "amount code" line per currency.
     * Example: {RUB=1500} gives a newline, three spaces and "1500 RUB".
     */
    @NotNull
    private String stringView(@Nullable Map<Currency, BigDecimal> currencySumMap) {
        if (currencySumMap == null)
            return " 0";

        StringBuilder result = new StringBuilder("\n");
        for (Iterator<Map.Entry<Currency, BigDecimal>> iterator = currencySumMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Currency, BigDecimal> entry = iterator.next();
            result.append("   ").append(entry.getValue()).append(' ').append(entry.getKey().getCurrencyCode());
            if (iterator.hasNext())
                result.append("\n");
        }
        return result.toString();
    }

    /**
     * Shows the start-shift message with no parent window and returns false while no shift is
     * held.
     */
    private boolean shiftStarted() {
        if (Env.actualWorkShift == null) {
            GUICommons.showMessageDialog(null, "Начните смену для работы в Кассе");
            return false;
        }
        return true;
    }

    /**
     * Keeps Open and Close mutually exclusive.
     */
    private void setShiftStarted(boolean started) {
        openShift.setEnabled(!started);
        closeShift.setEnabled(started);
    }

    /**
     * Maps seat id to Fan ID across both pick maps, null Fan IDs included, so the setCart methods
     * can reattach them after clearing.
     */
    private Map<Long, String> getSeatFanIdMap() {
        Map<Long, String> result = new HashMap<>();
        for (SelectedSeats selectedSeats : currentSeats.values()) {
            for (SeatInfo seat : selectedSeats.getSeats()) {
                result.put(seat.getId(), seat.getFanId());
            }
        }
        for (SelectedUnseats selectedUnseats : currentUnseats.values()) {
            for (Set<UnseatInfo> unseatSet : selectedUnseats.getUnseats().values()) {
                for (UnseatInfo unseat : unseatSet) {
                    result.put(unseat.getId(), unseat.getFanId());
                }
            }
        }
        return result;
    }

    /**
     * Calls with a NetException bind to this pair: the error dialog appears first and the wait
     * ends after it. stopWaiting false is for callers that end the wait themselves.
     */
    private void onFail(@NotNull String message, @NotNull NetException e) {
        onFail(message, e, true);
    }

    private void onFail(@NotNull String message, @NotNull NetException e, boolean stopWaiting) {
        GUICommons.showErrorDialog(this, message, e);
        if (stopWaiting)
            countedWaitingDialog.operationEnd();
    }

    /**
     * For other exceptions the wait ends before the error dialog.
     */
    private void onFail(@NotNull String message, @NotNull Exception e) {
        onFail(message, e, true);
    }

    private void onFail(@NotNull String message, @NotNull Exception e, boolean stopWaiting) {
        if (stopWaiting)
            countedWaitingDialog.operationEnd();
        GUICommons.showErrorDialog(this, message, e);
    }

    /**
     * Keeps the actions of currentActionsList that the validator accepts, in list order.
     */
    private List<CassaActionActual> filterActions(FilterChangeListener.ActionValidator validator) {
        List<CassaActionActual> filtrated = new ArrayList<>();
        for (CassaActionActual actionActual : currentActionsList) {
            if (validator.validate(actionActual)) {
                filtrated.add(actionActual);
            }
        }
        return filtrated;
    }

    /**
     * Delegates to Utils.stripTrailingZerosToPoint for the percentage values.
     */
    private BigDecimal zeroScaleUnnecessary(@NotNull BigDecimal value) {
        return Utils.stripTrailingZerosToPoint(value);
    }

    /**
     * Background loop that publishes 15 times, 333 ms apart, then once more, about five seconds in
     * all; process repaints actionsPanel on the event thread, and SwingWorker may merge several
     * publishes into one call. Each caller starts a new instance, so runs can overlap, and an
     * interrupt prints the trace and still reaches the final publish.
     */
    private class ActionImageRepainter extends SwingWorker<Void, Void> {
        @Override
        protected Void doInBackground() {
            int limit = 15;
            int counter = 0;
            try {
                while (counter < limit) {
                    publish();
                    //noinspection MagicNumber
                    Thread.sleep(333);
                    counter++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            publish();
            return null;
        }

        @Override
        protected void process(List<Void> chunks) {
            actionsPanel.repaint();
        }
    }
}
