/*
 * Drives a fiscal register through the AddIn.DrvFR ActiveX driver via JACOB, exposing static
 * operations to connect, print sale and return checks, open and close a fiscal shift, and read the
 * serial number. Each public operation checks its inputs on the caller's thread, then submits a
 * task to one single-thread executor, so device sessions run one after another. Each task creates
 * its own ActiveXComponent, connects with connect2, issues driver commands through invoke, and
 * releases the component in finally. Results and errors reach the caller's listener through
 * wrappers that repost them onto the Swing event thread. Connection settings and cashier data live
 * in static fields guarded by paramMon and are read by the tasks through the getters.
 */
package client.cassa.pos.kkt.shtrihm;

import client.cassa.Env;
import client.cassa.pos.kkt.shtrihm.listener.CloseCashierShiftListener;
import client.cassa.pos.kkt.shtrihm.listener.ConnectedListener;
import client.cassa.pos.kkt.shtrihm.listener.GetSerialListener;
import client.cassa.pos.kkt.shtrihm.listener.OpenCashierShiftListener;
import client.cassa.pos.kkt.shtrihm.listener.PrintCheckListener;
import client.cassa.utils.CassaUtil;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaTicket;

/**
 * Static-only class; the private constructor blocks instances, and all device access happens on a
 * fresh ActiveX component inside each submitted task.
 */
public class FiscalRegShtrihM {

    /**
     * COM ProgID passed to the ActiveXComponent constructor in every task.
     */
    private static final String SHTRIH_M_DRV = "AddIn.DrvFR";

    /**
     * Threshold compared with the value returned by readFFDVersion: at or above it, the agent tag
     * is sent after each item line through the operation-level call; below it, one check-level tag
     * is sent before closing.
     */
    private static final int FFD12 = 4;

    /**
     * One kopeck, the tolerance used by inequality.
     */
    private static final @NotNull BigDecimal KOPEYKA = new BigDecimal("0.01");

    /**
     * Agent kinds for the check; each code is a single-bit value sent as an integer tag value, and
     * toString gives the Russian label that checkPaymentAgent puts into its messages.
     */
    public enum PaymentAgent {
        NONE(0, "Не используется"),
        BANK_PAYMENT_AGENT(1, "Банковский платёжный агент"),
        BANK_PAYMENT_SUBAGENT(2, "Банковский платёжный субагент"),
        PAYMENT_AGENT(4, "Платёжный агент"),
        PAYMENT_SUBAGENT(8, "Платёжный субагент"),
        ATTORNEY_AGENT(16, "Поверенный"),
        COMMISSION_AGENT(32, "Комиссионер"),
        OTHER_AGENT(64, "Иной агент");
        private final int code;
        private @NotNull final String desc;
        PaymentAgent(int code, @NotNull String desc) {
            this.code = code;
            this.desc = desc;
        }
        public int getCode() {
            return code;
        }
        @Override
        public String toString() {
            return desc;
        }
    }

    /**
     * Tax rates, each mapped to the integer sent as Tax1 in fnOperation; ticket lines and
     * service-charge lines may use different entries.
     */
    public enum Tax {
        TAX20(1),
        TAX10(2),
        TAX0(3),
        NO_TAX(4),
        TAX20120(5),
        TAX10110(6),
        TAX5(7),
        TAX7(8),
        TAX5105(9),
        TAX7107(10),
        TAX22(11),
        TAX22122(12);

        private final int taxCode;
        Tax(int taxCode) {
            this.taxCode = taxCode;
        }
        public int getTaxCode() {
            return taxCode;
        }
    }

    /**
     * Runs on the caller's thread before any task is submitted, so a failure here reaches the
     * caller as an exception and no listener is called. COM port, department and admin password
     * are checked together under one message that points to the KKT settings; the cashier name
     * gets its own message. The cashier password is not checked.
     */
    private static void checkParams() {
        if (comPortNumber != null && department != null && passwordAdmin != null) {
            if (cashierName == null) {
                throw new IllegalStateException("не задано имя кассира");
            }
        } else {
            throw new IllegalStateException("заданы не все параметры фискального регистратора\n" +
                    "Перейдите в раздел \"Настройки/ККТ\"");
        }
    }

    /**
     * Rejects the four bank and payment agent kinds by throwing on the caller's thread; NONE,
     * ATTORNEY_AGENT, COMMISSION_AGENT and OTHER_AGENT fall through the switch and are accepted.
     */
    private static void checkPaymentAgent(@NotNull PaymentAgent paymentAgent) {
        switch (paymentAgent) {
            case PAYMENT_AGENT:
                throw new IllegalStateException("Для агентa \"" + PaymentAgent.PAYMENT_AGENT +
                        " \" формирование кассовых чеков не поддерживается");
            case PAYMENT_SUBAGENT:
                throw new IllegalStateException("Для агентa \"" + PaymentAgent.PAYMENT_SUBAGENT +
                        " \" формирование кассовых чеков не поддерживается");
            case BANK_PAYMENT_AGENT:
                throw new IllegalStateException("Для агентa \"" + PaymentAgent.BANK_PAYMENT_AGENT +
                        " \" формирование кассовых чеков не поддерживается");
            case BANK_PAYMENT_SUBAGENT:
                throw new IllegalStateException("Для агентa \"" + PaymentAgent.BANK_PAYMENT_SUBAGENT +
                        " \" формирование кассовых чеков не поддерживается");
        }
    }

    /**
     * One worker thread, so device sessions from all public methods run strictly in submission
     * order and never overlap; queued tasks wait while a running one shows a blocking dialog.
     */
    private static final @NotNull ExecutorService fiscalExecutor = Executors.newSingleThreadExecutor();

    private static @Nullable String passwordAdmin;
    private static @Nullable String passwordCashier;
    private static @Nullable Integer comPortNumber;
    private static @Nullable Integer department;
    /**
     * Lock for the settings fields below; the getters and setters take it, while checkParams reads
     * the fields directly.
     */
    private static final @NotNull Object paramMon = new Object();
    /**
     * Null until setCashierName runs, despite the annotation; checkParams reports that case with
     * its own message.
     */
    private static @NotNull String cashierName;

    //private constructor to avoid client applications to use constructor
    private FiscalRegShtrihM(){}

    /**
     * Checks that the device answers: create the driver object, set the admin password, connect
     * and read the serial number. Failure to create the driver object goes to onUnexpectedError
     * and any later failure goes to onError, so the two cases reach different callbacks.
     */
    public static void connected(@NotNull ConnectedListener listener) {
        checkParams();
        fiscalExecutor.submit(() -> {
            ActiveXComponent shtrihMOle;
            ConnectedListener listenerWrapper = getListenerWrapper(listener);
            try {
                shtrihMOle = new ActiveXComponent(SHTRIH_M_DRV);
            } catch (Exception ex) {
                listenerWrapper.onUnexpectedError(ex);
                return null;
            }
            try {
                shtrihMOle.setProperty("Password", getPasswordAdmin());
                connect2(shtrihMOle);
                invoke(shtrihMOle, "ReadSerialNumber");
                // The value is discarded; only a successful ReadSerialNumber round trip leads to
                // onConnected.
                shtrihMOle.getPropertyAsString("SerialNumber");
                listenerWrapper.onConnected();
            } catch (Exception ex) {
                listenerWrapper.onError(ex);
            } finally {
                // shtrihMOle is always assigned here, because a failed constructor already
                // returned from the task.
                shtrihMOle.safeRelease();
            }
            return null;
        });
    }

    /**
     * Settings, agent, ticket list and cash amount are checked on the caller's thread and throw
     * there; the printing runs on fiscalExecutor. For cash, cashValue is the amount passed to
     * FNCloseCheckEx as Summ1; otherwise the order total goes in as Summ2.
     */
    public static void printCheckSale(@NotNull PrintCheckListener listener,
                                      @NotNull CassaOrder order,
                                      boolean cash,
                                      @Nullable BigDecimal cashValue,
                                      @Nullable String terminalCheque,
                                      @NotNull PaymentAgent paymentAgent,
                                      @NotNull Tax ticketTax,
                                      @NotNull Tax serviceChargeTax,
                                      boolean checkGrouping) {
        checkParams();
        checkPaymentAgent(paymentAgent);

        if (order.getTicketList().isEmpty()) {
            throw new IllegalStateException("не задан список билетов для оформления чека");
        }
        if (cash && cashValue == null) {
            throw new IllegalArgumentException("При наличном расчете должен быть задан параметр cashValue");
        }
        fiscalExecutor.submit(() -> {
            ActiveXComponent shtrihMOle = null;
            PrintCheckListener listenerWrapper = getListenerWrapper(listener);
            try {
                shtrihMOle = new ActiveXComponent(SHTRIH_M_DRV);
                shtrihMOle.setProperty("Password", getPasswordAdmin());
                connect2(shtrihMOle);

                // A bank terminal slip is printed line by line before the fiscal lines, only for
                // non-cash payment; with cash the slip text is ignored.
                if (terminalCheque != null && !cash) {
                    printTerminalCheck(shtrihMOle, terminalCheque);
                }

                // Writes 0 to table 17 row 1 field 25 before any item line is registered.
                setTagAutoPrint(shtrihMOle, false);
                // CheckType value for a sale; the return path uses 2.
                int checkType = 1;
                // Read once per check; decides below whether the agent tag is sent after each item
                // or once for the whole check.
                int ffdVersion = readFFDVersion(shtrihMOle);
                int ecrMode = getECRMode(shtrihMOle);
                // ECRMode 8 means a document is already open on the register. Answering "Yes"
                // cancels it before the new items go in. Answering "No" leaves it open and prints
                // no check.
                if (ecrMode == 8 &&
                        (JOptionPane.showConfirmDialog(null,
                        "В ФР открыт документ/чек, отменить его?\n" +
                                "При нажатии \"Да\" распечатается чек текущей продажи\n" +
                                "При нажатии \"Нет\" никакой чек напечатан не будет!",
                        "Подтверждение",
                        JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION) {
                    cancelCheck(shtrihMOle);
                } else if (ecrMode == 8) {
                    throw new IllegalStateException("в ФР открыт документ/чек, чек не напечатан");
                }

                // Grouped mode: tickets are nested by legal owner, event and price, and each price
                // group becomes one line whose quantity is the group size. The first ticket stands
                // for the whole group: for three tickets with price 500 and discount 50 on the
                // first seat, one line goes out with price 450 and quantity 3.
                if (checkGrouping) {
                    for (Map.Entry<String, Map<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>>> ownerEventPriceTicketMapEntry:
                            CassaUtil.getOwnerEventPriceTicketMap(order.getTicketList()).entrySet()) {
                        CassaAction<? extends CassaActionEvent> lastAction = null;
                        for (Map.Entry<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>> eventPriceTicketMapEntry:
                                ownerEventPriceTicketMapEntry.getValue().entrySet()) {
                            for (Map.Entry<BigDecimal, List<CassaTicket>> priceTicketMapEntry:
                                    eventPriceTicketMapEntry.getValue().entrySet()) {
                                List<CassaTicket> positiveTicketList = priceTicketMapEntry.getValue();
                                CassaTicket firstTicket = positiveTicketList.get(0);
                                CassaSeatOrder firstSeat = firstTicket.getSeat();
                                BigDecimal price = firstTicket.getPrice().subtract(firstSeat.getDiscount());
                                CassaAction<? extends CassaActionEvent> action = firstSeat.getAction();
                                lastAction = action;
                                // Only the first event of the action supplies the show time for
                                // the line text.
                                CassaActionEvent event = action.getActionEventList().get(0);
                                // Line text is "Заказ №<order id>, <show time> <action name>", so
                                // grouped lines carry the order number rather than ticket numbers.
                                String stringForPrinting = "Заказ №" + order.getId() + ", " +
                                        event.getShowTime().format(Env.eventDateTimeFormatter) + " " + action.getName();
                                fnOperation(shtrihMOle, checkType, price, ticketTax, stringForPrinting, positiveTicketList.size());
                                // Owner tags are sent right after each item line, before any agent
                                // tag or service-charge line.
                                fnSendLegalOwnerOperation(shtrihMOle, action);
                                // Per-item agent tag, only for an agent other than NONE and a
                                // format value at or above FFD12.
                                if (paymentAgent != PaymentAgent.NONE && ffdVersion >= FFD12) {
                                    fnSendAgentTagFFD12(shtrihMOle, paymentAgent);
                                }
                                // A service-charge line is added only for a positive charge; it
                                // uses the first seat's charge, serviceChargeTax and the group's
                                // quantity, so three tickets with a charge of 40 give one line of
                                // 40 with quantity 3.
                                if (firstSeat.getServiceCharge().compareTo(BigDecimal.ZERO) > 0) {
                                    fnOperation(shtrihMOle, checkType, firstSeat.getServiceCharge(), serviceChargeTax,
                                            "Сервисный сбор", positiveTicketList.size());
                                }
                            }
                        }
                    }
                }

                else {
                    // Ungrouped mode: tickets are grouped by legal owner only, and each ticket
                    // becomes its own line with quantity 1, labelled with its ticket id.
                    for (Map.Entry<String, List<CassaTicket>> ownerTicketMapEntry:
                            CassaUtil.getLegalOwnerTicketMap(order.getTicketList()).entrySet()) {
                        CassaAction<? extends CassaActionEvent> lastAction = null;
                        for (CassaTicket ticket : ownerTicketMapEntry.getValue()) {
                            CassaSeatOrder seat = ticket.getSeat();

                            // Line price is the ticket price minus the seat discount, for example
                            // 500 minus 50 gives 450; the service charge is never folded into it.
                            BigDecimal price = ticket.getPrice().subtract(seat.getDiscount());

                            CassaAction<? extends CassaActionEvent> action = seat.getAction();
                            lastAction = action;
                            CassaActionEvent event = action.getActionEventList().get(0);
                            String stringForPrinting = "Билет №" + ticket.getId() + ", " +
                                    event.getShowTime().format(Env.eventDateTimeFormatter) + " " + action.getName();
                            fnOperation(shtrihMOle, checkType, price, ticketTax, stringForPrinting);
                            fnSendLegalOwnerOperation(shtrihMOle, action);
                            if (paymentAgent != PaymentAgent.NONE && ffdVersion >= FFD12) {
                                fnSendAgentTagFFD12(shtrihMOle, paymentAgent);
                            }
                            // Each positive service charge becomes a separate line labelled with
                            // the ticket id.
                            if (seat.getServiceCharge().compareTo(BigDecimal.ZERO) > 0) {
                                fnOperation(shtrihMOle, checkType, seat.getServiceCharge(), serviceChargeTax,
                                        "Сервисный сбор " + ticket.getId());
                            }
                        }

                    }
                }
                // For a format value below FFD12 the agent tag is sent once, after all lines and
                // before the check is closed, through the check-level FNSendTag call.
                if (paymentAgent != PaymentAgent.NONE && ffdVersion < FFD12) {
                    fnSendAgentTagBeforeFFD12(shtrihMOle, paymentAgent);
                }

                // cashValue is non-null whenever cash is true, as checked before submission; for
                // non-cash the order's total sum is used.
                BigDecimal summ = cash ? cashValue : order.getTotalSum();
                // Puts the amount into Summ1 for cash or Summ2 for non-cash and closes the check.
                closeCheckEx(shtrihMOle, summ, cash);

                // Blocks until the device reports printing done, handling paper prompts, before
                // onCheckPrinted is posted.
                waitForPrinting(shtrihMOle);
                listenerWrapper.onCheckPrinted();
            } catch (Exception ex) {
                listenerWrapper.onError(ex);
            } finally {
                if (shtrihMOle != null) shtrihMOle.safeRelease();
            }
            return null;
        });
    }

    /**
     * Same as the full overload with checkGrouping false, so each ticket gets its own line.
     */
    public static void printCheckSaleReturn(@NotNull PrintCheckListener listener,
                                            @NotNull List<CassaTicket> ticketList,
                                            boolean withCharge,
                                            boolean cash,
                                            @Nullable String terminalCheque,
                                            @NotNull PaymentAgent paymentAgent,
                                            @NotNull Tax ticketTax,
                                            @NotNull Tax serviceChargeTax) {
        printCheckSaleReturn(listener, ticketList, withCharge, cash, terminalCheque,
                paymentAgent, ticketTax, serviceChargeTax, false);
    }

    /**
     * Return check for the given tickets. Settings, agent and list are checked on the caller's
     * thread. withCharge decides both whether service-charge lines are printed and whether the
     * refunded total counts ticket totals or price minus discount. The total passed to
     * FNCloseCheckEx is summed here rather than taken from an order.
     */
    public static void printCheckSaleReturn(@NotNull PrintCheckListener listener,
                                            @NotNull List<CassaTicket> ticketList,
                                            boolean withCharge,
                                            boolean cash,
                                            @Nullable String terminalCheque,
                                            @NotNull PaymentAgent paymentAgent,
                                            @NotNull Tax ticketTax,
                                            @NotNull Tax serviceChargeTax,
                                            boolean checkGrouping) {
        checkParams();
        checkPaymentAgent(paymentAgent);

        if (ticketList.isEmpty()) {
            throw new IllegalStateException("не задан список билетов для оформления чека");
        }

        fiscalExecutor.submit(() -> {
            ActiveXComponent shtrihMOle = null;
            PrintCheckListener listenerWrapper = getListenerWrapper(listener);
            try {
                shtrihMOle = new ActiveXComponent(SHTRIH_M_DRV);
                shtrihMOle.setProperty("Password", getPasswordAdmin());
                connect2(shtrihMOle);

                if (terminalCheque != null && !cash) {
                    printTerminalCheck(shtrihMOle, terminalCheque);
                }

                setTagAutoPrint(shtrihMOle, false);
                // CheckType value for a return; the sale path uses 1.
                int checkType = 2;
                int ffdVersion = readFFDVersion(shtrihMOle);
                int ecrMode = getECRMode(shtrihMOle);
                // ECRMode 8 means a document is already open on the register. Answering "Yes"
                // cancels it before the return items go in. Answering "No" leaves it open and
                // prints no check.
                if (ecrMode == 8 &&
                        (JOptionPane.showConfirmDialog(null,
                                "В ФР открыт документ/чек, отменить его?\n" +
                                        "При нажатии \"Да\" распечатается чек текущей продажи\n" +
                                        "При нажатии \"Нет\" никакой чек напечатан не будет!",
                                "Подтверждение",
                                JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION) {
                    cancelCheck(shtrihMOle);
                } else if (ecrMode == 8) {
                    throw new IllegalStateException("в ФР открыт документ/чек, чек не напечатан");
                }

                // The return check is opened with CheckType 2 before the first line is registered,
                // after any open document has been cancelled.
                openCheck(shtrihMOle, checkType);
                // Running refund total, built line by line and passed to closeCheckEx at the end.
                BigDecimal totalSum = BigDecimal.ZERO;
                if (checkGrouping) {
                    for (Map.Entry<String, Map<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>>> ownerEventPriceTicketMapEntry:
                            CassaUtil.getOwnerEventPriceTicketMap(ticketList).entrySet()) {
                        CassaAction<? extends CassaActionEvent> lastAction = null;
                        for (Map.Entry<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>> eventPriceTicketMapEntry:
                                ownerEventPriceTicketMapEntry.getValue().entrySet()) {
                            for (Map.Entry<BigDecimal, List<CassaTicket>> priceTicketMapEntry:
                                    eventPriceTicketMapEntry.getValue().entrySet()) {
                                List<CassaTicket> positiveTicketList = priceTicketMapEntry.getValue();
                                CassaTicket firstTicket = positiveTicketList.get(0);
                                CassaSeatOrder firstSeat = firstTicket.getSeat();
                                BigDecimal price = firstTicket.getPrice().subtract(firstSeat.getDiscount());
                                // Adds the group's share: the first ticket's total sum with
                                // withCharge, else its price minus discount, times the group size.
                                // Two tickets with price 300, no discount and total sum 350 add
                                // 700 with the charge and 600 without.
                                totalSum = totalSum.add((withCharge ? firstTicket.getTotalSum() : price)
                                        .multiply(BigDecimal.valueOf(positiveTicketList.size())));
                                CassaAction<? extends CassaActionEvent> action = firstSeat.getAction();
                                lastAction = action;
                                CassaActionEvent event = action.getActionEventList().get(0);
                                // Grouped return lines carry only show time and action name, with
                                // no order or ticket number.
                                String stringForPrinting = event.getShowTime().format(Env.eventDateTimeFormatter) + " " + action.getName();
                                fnOperation(shtrihMOle, checkType, price, ticketTax, stringForPrinting, positiveTicketList.size());
                                fnSendLegalOwnerOperation(shtrihMOle, action);
                                if (paymentAgent != PaymentAgent.NONE && ffdVersion >= FFD12) {
                                    fnSendAgentTagFFD12(shtrihMOle, paymentAgent);
                                }
                                // Service-charge lines appear only when withCharge is set and the
                                // charge is positive, so without withCharge the return has no
                                // charge lines at all.
                                if (withCharge && firstSeat.getServiceCharge().compareTo(BigDecimal.ZERO) > 0) {
                                    fnOperation(shtrihMOle, checkType, firstSeat.getServiceCharge(), serviceChargeTax,
                                            "Сервисный сбор", positiveTicketList.size());
                                }
                            }
                        }
                    }
                }

                else {
                    for (Map.Entry<String, List<CassaTicket>> ownerTicketMapEntry:
                            CassaUtil.getLegalOwnerTicketMap(ticketList).entrySet()) {
                        CassaAction<? extends CassaActionEvent> lastAction = null;
                        for (CassaTicket ticket : ownerTicketMapEntry.getValue()) {
                            CassaSeatOrder seat = ticket.getSeat();
                            BigDecimal price = ticket.getPrice().subtract(seat.getDiscount());
                            // Ungrouped total: each ticket adds its total sum with withCharge, or
                            // its price minus discount without it.
                            totalSum = totalSum.add(withCharge ? ticket.getTotalSum() : price);
                            CassaAction<? extends CassaActionEvent> action = seat.getAction();
                            lastAction = action;
                            CassaActionEvent event = action.getActionEventList().get(0);
                            String stringForPrinting = "Билет №" + ticket.getId() + ", " +
                                    event.getShowTime().format(Env.eventDateTimeFormatter) + " " + action.getName();
                            fnOperation(shtrihMOle, checkType, price, ticketTax, stringForPrinting);
                            fnSendLegalOwnerOperation(shtrihMOle, action);
                            if (paymentAgent != PaymentAgent.NONE && ffdVersion >= FFD12) {
                                fnSendAgentTagFFD12(shtrihMOle, paymentAgent);
                            }
                            if (withCharge && seat.getServiceCharge().compareTo(BigDecimal.ZERO) > 0) {
                                fnOperation(shtrihMOle, checkType, seat.getServiceCharge(), serviceChargeTax,
                                        "Сервисный сбор " + ticket.getId());
                            }
                        }
                    }
                }
                if (paymentAgent != PaymentAgent.NONE && ffdVersion < FFD12) {
                    fnSendAgentTagBeforeFFD12(shtrihMOle, paymentAgent);
                }

                // totalSum goes in as Summ1 for cash or Summ2 otherwise; returns take no separate
                // tendered amount.
                closeCheckEx(shtrihMOle, totalSum, cash);

                waitForPrinting(shtrihMOle);
                listenerWrapper.onCheckPrinted();
            } catch (Exception ex) {
                listenerWrapper.onError(ex);
            } finally {
                if (shtrihMOle != null) shtrihMOle.safeRelease();
            }
            return null;
        });
    }

    /**
     * Opens a fiscal shift: connects, writes the cashier name into table 2 row 30 field 2, then
     * calls FNOpenSession, so the name is stored before the session starts.
     */
    public static void openCashierShift(@NotNull OpenCashierShiftListener listener) {
        checkParams();
        fiscalExecutor.submit(() -> {
            ActiveXComponent shtrihMOle = null;
            OpenCashierShiftListener listenerWrapper = getListenerWrapper(listener);
            try {
                shtrihMOle = new ActiveXComponent(SHTRIH_M_DRV);
                shtrihMOle.setProperty("Password", getPasswordAdmin());
                connect2(shtrihMOle);
                writeSysAdminName(shtrihMOle, getCashierName());
                invoke(shtrihMOle, "FNOpenSession");
                listenerWrapper.onCashierShiftOpened();
            } catch (Exception ex) {
                listenerWrapper.onError(ex);
            } finally {
                if (shtrihMOle != null) {
                    shtrihMOle.safeRelease();
                }
            }
            return null;
        });
    }

    /**
     * Closes the fiscal shift with FNCloseSession after connecting; no cashier name is written on
     * this path.
     */
    public static void closeCashierShift(@NotNull CloseCashierShiftListener listener) {
        checkParams();
        fiscalExecutor.submit(() -> {
            ActiveXComponent shtrihMOle = null;
            CloseCashierShiftListener listenerWrapper = getListenerWrapper(listener);
            try {
                shtrihMOle = new ActiveXComponent(SHTRIH_M_DRV);
                shtrihMOle.setProperty("Password", getPasswordAdmin());
                connect2(shtrihMOle);
                invoke(shtrihMOle, "FNCloseSession");
                listenerWrapper.onCashierShiftClosed();
            } catch (Exception ex) {
                listenerWrapper.onError(ex);
            } finally {
                if (shtrihMOle != null) {
                    shtrihMOle.safeRelease();
                }
            }
            return null;
        });
    }

    /**
     * Sets CheckType and opens a check; the return path calls it before its first line.
     */
    private static void openCheck(@NotNull ActiveXComponent shtrihMOle, int checkType) throws Exception {
        shtrihMOle.setProperty("CheckType", checkType); // Тип чека
        invoke(shtrihMOle, "OpenCheck");
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static void cancelCheck(@NotNull ActiveXComponent shtrihMOle) throws Exception {
        invoke(shtrihMOle, "CancelCheck");
    }

    /**
     * Single-unit form of fnOperation with quantity 1, used by the ungrouped loops.
     */
    private static void fnOperation(@NotNull ActiveXComponent shtrihMOle, int checkType, @NotNull BigDecimal price, @NotNull Tax tax, @NotNull String stringForPrinting)
                                                                                                                            throws Exception {
        fnOperation(shtrihMOle, checkType, price, tax, stringForPrinting, 1);
    }

    /**
     * Registers one item line of the current check. Price is sent as a comma-decimal string from
     * getSummString, for example 450.00 becomes "450,00"; the department comes from the settings
     * and the tax code from the Tax entry. All properties are set on each call, so no line depends
     * on values left by an earlier one.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static void fnOperation(@NotNull ActiveXComponent shtrihMOle, int checkType, @NotNull BigDecimal price,
                                    @NotNull Tax tax, @NotNull String stringForPrinting,
                                    int quantity) throws Exception {
        shtrihMOle.setProperty("CheckType", checkType); // Тип чека
        shtrihMOle.setProperty("Quantity", quantity);
        shtrihMOle.setProperty("Price", getSummString(price));
        shtrihMOle.setProperty("Summ1Enabled", false);
        shtrihMOle.setProperty("TaxValueEnabled", false);

        // налоговая ставка
        shtrihMOle.setProperty("Tax1", tax.getTaxCode());

        // getDepartment unboxes the stored Integer; checkParams confirmed it was set before the
        // task was submitted.
        shtrihMOle.setProperty("Department", getDepartment());

        // признак способа расчёта
        shtrihMOle.setProperty("PaymentTypeSign", 4);

        // признак предмета расчёта
        shtrihMOle.setProperty("PaymentItemSign", 4); // услуга

        // Строка для печати
        shtrihMOle.setProperty("StringForPrinting", stringForPrinting);

        invoke(shtrihMOle, "FNOperation");
    }



    /**
     * Closes the check with one payment amount: cash puts summ in Summ1 and non-cash in Summ2, and
     * the other fifteen sums and the rounding amount are set to zero.
     */
    private static void closeCheckEx(@NotNull ActiveXComponent shtrihMOle, @NotNull BigDecimal summ, boolean cash)
                                                                                            throws Exception {
        shtrihMOle.setProperty("Summ1", cash ? getSummString(summ) : "0");
        shtrihMOle.setProperty("Summ2", cash ? "0" : getSummString(summ));
        shtrihMOle.setProperty("Summ3", "0");
        shtrihMOle.setProperty("Summ4", "0");
        shtrihMOle.setProperty("Summ5", "0");
        shtrihMOle.setProperty("Summ6", "0");
        shtrihMOle.setProperty("Summ7", "0");
        shtrihMOle.setProperty("Summ8", "0");
        shtrihMOle.setProperty("Summ9", "0");
        shtrihMOle.setProperty("Summ10", "0");
        shtrihMOle.setProperty("Summ11", "0");
        shtrihMOle.setProperty("Summ12", "0");
        shtrihMOle.setProperty("Summ13", "0");
        shtrihMOle.setProperty("Summ14", "0");
        shtrihMOle.setProperty("Summ15", "0");
        shtrihMOle.setProperty("Summ16", "0");

        shtrihMOle.setProperty("RoundingSumm", 0);
        // Clears StringForPrinting, which still holds the last item label set by fnOperation on
        // this component.
        shtrihMOle.setProperty("StringForPrinting", "");

        invoke(shtrihMOle, "FNCloseCheckEx");
    }

    /**
     * Opens the driver connection on the configured COM port with fixed baud-rate and timeout
     * settings and a local computer name; every task calls it after setting Password and before
     * any other device command.
     */
    private static void connect2(@NotNull ActiveXComponent shtrihMOle) throws Exception {
        shtrihMOle.setProperty("ComNumber", getComPort());
        shtrihMOle.setProperty("BaudRate", 6);
        shtrihMOle.setProperty("Timeout", 170);
        shtrihMOle.setProperty("ComputerName", "localhost");
        invoke(shtrihMOle, "Connect2");
    }

    @SuppressWarnings("unused")
    private static void fnGetFiscalizationResult(@NotNull ActiveXComponent shtrihMOle) throws Exception {
        invoke(shtrihMOle, "FNGetFiscalizationResult"); // Прочитать параметры фискализации
    }

    /**
     * Prints a bank terminal slip as plain text, one PrintString per token, before the fiscal
     * lines are registered.
     */
    private static void printTerminalCheck(@NotNull ActiveXComponent shtrihMOle, @NotNull String cheque) throws Exception {
        String delim = getDelim(cheque);
        StringTokenizer tokenizer = new StringTokenizer(cheque, delim);
        for (;tokenizer.hasMoreTokens();) {
            printString(shtrihMOle, tokenizer.nextToken());
        }
    }

    /**
     * Picks the line separator: CRLF if found at an index above 0, else CR, else LF.
     * StringTokenizer treats each delimiter character on its own and skips empty tokens, so a slip
     * with an empty line between A and B prints only A and B.
     */
    private static String getDelim(@NotNull String cheque) {
        if (cheque.indexOf("\r\n") > 0) return "\r\n";
        if (cheque.indexOf('\r') > 0) return "\r";
        return "\n";
    }

    /**
     * Reads the format value from table 17 field 17 of row 1, but first checks that field's name:
     * lowercased and with spaces removed it must contain "форматфд", so "Формат ФД" passes and any
     * other name throws before a wrong number is used.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static int readFFDVersion(@NotNull ActiveXComponent shtrihMOle) throws Exception {
        if (!getFieldName(shtrihMOle, 17, null, 17).toLowerCase()
                .replace(" ", "").contains("форматфд")) {
            throw new IllegalStateException("не найдено поле \"формат фд\" в таблице 17");
        }
        return readTableInt(shtrihMOle, 17, null, 17);
    }

    /**
     * Reads one integer table cell; a null row means row 1.
     */
    private static int readTableInt(@NotNull ActiveXComponent shtrihMOle,
                                    int tableNumber, @Nullable Integer rowNumber, int fieldNumber) throws Exception {
        readTable(shtrihMOle, tableNumber, rowNumber, fieldNumber);
        return shtrihMOle.getPropertyAsInt("ValueOfFieldInteger");
    }

    private static @NotNull String readTableStr(@NotNull ActiveXComponent shtrihMOle,
                                             int tableNumber, @Nullable Integer rowNumber, int fieldNumber) throws Exception {
        readTable(shtrihMOle, tableNumber, rowNumber, fieldNumber);
        String propertyAsString = shtrihMOle.getPropertyAsString("ValueOfFieldString");
        assert propertyAsString != null;
        return propertyAsString;
    }

    /**
     * Selects table, row and field and issues ReadTable; the result is left in the ValueOfField
     * properties for the caller to read.
     */
    private static void readTable(@NotNull ActiveXComponent shtrihMOle, int tableNumber, @Nullable Integer rowNumber, int fieldNumber) throws Exception {
        shtrihMOle.setProperty("TableNumber", tableNumber);
        shtrihMOle.setProperty("RowNumber", rowNumber == null ? 1 : rowNumber); // по умолчанию первая строка
        shtrihMOle.setProperty("FieldNumber", fieldNumber);
        invoke(shtrihMOle, "ReadTable");
    }

    /**
     * Same cell selection as readTable, but GetFieldStruct fills FieldName with the field's name
     * instead of reading its value.
     */
    private static @NotNull String getFieldName(@NotNull ActiveXComponent shtrihMOle,
                                            int tableNumber, @Nullable Integer rowNumber, int fieldNumber) throws Exception {
        shtrihMOle.setProperty("TableNumber", tableNumber);
        shtrihMOle.setProperty("RowNumber", rowNumber == null ? 1 : rowNumber); // по умолчанию первая строка
        shtrihMOle.setProperty("FieldNumber", fieldNumber);
        invoke(shtrihMOle, "GetFieldStruct");
        String propertyAsString = shtrihMOle.getPropertyAsString("FieldName");
        assert propertyAsString != null;
        return propertyAsString;
    }

    /**
     * Sends the agent code as an integer tag through FNSendTagOperation after an item line; NONE
     * sends nothing.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static void fnSendAgentTagFFD12(@NotNull ActiveXComponent shtrihMOle, @NotNull PaymentAgent paymentAgent) throws Exception {
        if (paymentAgent == PaymentAgent.NONE) return;
        fnSendTagOperationByte(shtrihMOle, 1222, paymentAgent.getCode());
    }

    /**
     * Sends the agent code once through the check-level FNSendTag; NONE sends nothing.
     */
    private static void fnSendAgentTagBeforeFFD12(@NotNull ActiveXComponent shtrihMOle, @NotNull PaymentAgent paymentAgent) throws Exception {
        if (paymentAgent == PaymentAgent.NONE) return;
        fnSendTagByte(shtrihMOle, 1057, paymentAgent.getCode());
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static void fnSendAgentData(@NotNull ActiveXComponent shtrihMOle, @NotNull PaymentAgent paymentAgent) throws Exception {


    }

    /**
     * Sends the legal owner's data after an item line: tag 1226 with the owner's INN as a plain
     * operation tag, then container tag 1224 holding the owner's phone as 1171 and name as 1225,
     * sent with FNSendSTLVTagOperation. The steps must keep this order, because fnAddTag needs the
     * TagID produced by FNBeginSTLVTag.
     */
    private static void fnSendLegalOwnerOperation(@NotNull ActiveXComponent shtrihMOle,
                                                  @NotNull CassaAction<? extends CassaActionEvent> action) throws Exception {
        //noinspection SpellCheckingInspection
        fnSendTagOperation(shtrihMOle, 1226, action.getLegalOwnerInn());

        fnBeginSTLVTag(shtrihMOle, 1224); // Инициализация списка тегов
        // TagID is read right after FNBeginSTLVTag and passed to each fnAddTag so both values go
        // into that container.
        int tagId = shtrihMOle.getProperty("TagID").getInt();
        fnAddTag(shtrihMOle, tagId, 1171, action.getLegalOwnerPhone());
        fnAddTag(shtrihMOle, tagId, 1225, action.getLegalOwner());
        fnSendSTLVTagOperation(shtrihMOle);
    }

    private static void fnBeginSTLVTag(@NotNull ActiveXComponent shtrihMOle, int tagNumber) throws Exception {
        shtrihMOle.setProperty("TagNumber", tagNumber); // Инициализация списка тегов
        invoke(shtrihMOle, "FNBeginSTLVTag");
    }

    /**
     * Adds one string value to the container identified by tagId.
     */
    private static void fnAddTag(@NotNull ActiveXComponent shtrihMOle, int tagId, int tagNumber, @NotNull String tagValue) throws Exception {
        shtrihMOle.setProperty("TagID", tagId);
        shtrihMOle.setProperty("TagNumber", tagNumber);
        shtrihMOle.setProperty("TagType", 7);
        shtrihMOle.setProperty("TagValueStr", tagValue);
        invoke(shtrihMOle, "FNAddTag");
    }

    private static void fnSendSTLVTag(@NotNull ActiveXComponent shtrihMOle) throws Exception {
        invoke(shtrihMOle, "FNSendSTLVTag");
    }

    private static void fnSendSTLVTagOperation(@NotNull ActiveXComponent shtrihMOle) throws Exception {
        invoke(shtrihMOle, "FNSendSTLVTagOperation");
    }

    @SuppressWarnings("unused")
    private static void fnSendTag(@NotNull ActiveXComponent shtrihMOle, int tagNumber, @NotNull String tagValue) throws Exception {
        shtrihMOle.setProperty("TagNumber", tagNumber);
        shtrihMOle.setProperty("TagType", 7); // Тип тэга - 7 строка
        shtrihMOle.setProperty("TagValueStr", tagValue);
        invoke(shtrihMOle, "FNSendTag");
    }

    /**
     * Integer variant of the check-level tag call, used for the agent tag on formats below FFD12.
     */
    private static void fnSendTagByte(@NotNull ActiveXComponent shtrihMOle, int tagNumber, int tagValue) throws Exception {
        shtrihMOle.setProperty("TagNumber", tagNumber);
        shtrihMOle.setProperty("TagType", 0); // Тип тэга - 0 целое число
        shtrihMOle.setProperty("TagValueInt", tagValue);
        invoke(shtrihMOle, "FNSendTag");
    }

    private static void fnSendTagOperation(@NotNull ActiveXComponent shtrihMOle, int tagNumber, @NotNull String tagValue) throws Exception {
        shtrihMOle.setProperty("TagNumber", tagNumber);
        shtrihMOle.setProperty("TagType", 7); // Тип тэга - 7 строка
        shtrihMOle.setProperty("TagValueStr", tagValue);
        invoke(shtrihMOle, "FNSendTagOperation");
    }

    /**
     * Integer variant of the operation-level tag call, used for the per-item agent tag.
     */
    private static void fnSendTagOperationByte(@NotNull ActiveXComponent shtrihMOle, int tagNumber, int tagValue) throws Exception {
        shtrihMOle.setProperty("TagNumber", tagNumber);
        shtrihMOle.setProperty("TagType", 0); // Тип тэга - 0 целое число
        shtrihMOle.setProperty("TagValueInt", tagValue);
        invoke(shtrihMOle, "FNSendTagOperation");
    }

    /**
     * Prints one line of plain text on both ribbons at once.
     */
    private static void printString(@NotNull ActiveXComponent shtrihMOle, @NotNull String s) throws Exception {
        shtrihMOle.setProperty("UseReceiptRibbon", true); // Использовать чековую ленту
        shtrihMOle.setProperty("UseJournalRibbon", true); // Использовать контрольную ленту
        shtrihMOle.setProperty("DelayedPrint", false); // без отложенной печати
        shtrihMOle.setProperty("StringForPrinting", s);
        invoke(shtrihMOle, "PrintString"); // Напечатать строку
    }

    /**
     * Writes 1 or 0 into table 17 row 1 field 25; the sale and return paths pass false.
     */
    private static void setTagAutoPrint(@NotNull ActiveXComponent shtrihMOle, boolean autoprint) throws Exception {
        writeTable(shtrihMOle, 17, 1, 25, autoprint ? 1 : 0);
    }

    /**
     * Writes an integer cell; table, row and field are set on every call.
     */
    private static void writeTable(@NotNull ActiveXComponent shtrihMOle,
                                   int tableNumber, int rowNumber, int fieldNumber, int value) throws Exception {
        shtrihMOle.setProperty("TableNumber", tableNumber);
        shtrihMOle.setProperty("RowNumber", rowNumber);
        shtrihMOle.setProperty("FieldNumber", fieldNumber);
        shtrihMOle.setProperty("ValueOfFieldInteger", value);
        invoke(shtrihMOle, "WriteTable");
    }

    private static void writeTable(@NotNull ActiveXComponent shtrihMOle,
                                   int tableNumber, int rowNumber, int fieldNumber, @NotNull String value) throws Exception {
        shtrihMOle.setProperty("TableNumber", tableNumber);
        shtrihMOle.setProperty("RowNumber", rowNumber);
        shtrihMOle.setProperty("FieldNumber", fieldNumber);
        shtrihMOle.setProperty("ValueOfFieldString", value);
        invoke(shtrihMOle, "WriteTable");
    }

    /**
     * Writes the name as a string into table 2 row 30 field 2; only openCashierShift calls it.
     */
    private static void writeSysAdminName(@NotNull ActiveXComponent shtrihMOle, @NotNull String cashierName) throws Exception {
        shtrihMOle.setProperty("TableNumber", 2);
        shtrihMOle.setProperty("RowNumber", 30);
        shtrihMOle.setProperty("FieldNumber", 2);
        shtrihMOle.setProperty("ValueOfFieldString", cashierName);
        invoke(shtrihMOle, "WriteTable");
    }

    /**
     * Reads the device serial number and passes it to onGetSerial. Unlike the other public
     * operations it skips checkParams, so missing settings surface only inside the task.
     */
    public static void getSerialNumber(@NotNull GetSerialListener listener) {
        fiscalExecutor.submit(() -> {
            ActiveXComponent shtrihMOle = null;
            GetSerialListener listenerWrapper = getListenerWrapper(listener);
            try {
                shtrihMOle = new ActiveXComponent(SHTRIH_M_DRV);
                shtrihMOle.setProperty("Password", getPasswordAdmin());
                connect2(shtrihMOle);
                invoke(shtrihMOle, "ReadSerialNumber");
                listenerWrapper.onGetSerial(shtrihMOle.getPropertyAsString("SerialNumber"));
            } catch (Exception ex) {
                listenerWrapper.onError(ex);
            } finally {
                if (shtrihMOle != null) {
                    shtrihMOle.safeRelease();
                }
            }
            return null;
        });
    }

    /**
     * Runs one driver command and checks its return value: 0 is success, 88 goes through
     * checkPaperPrint and then counts as success, and any other value throws an exception built
     * from ResultCode and its description. Every device command in this class goes through here
     * except WaitForPrinting and ContinuePrint.
     */
    private static void invoke(@NotNull ActiveXComponent shtrihMOle, @NotNull String command) throws Exception {
        Variant result = shtrihMOle.invoke(command);
        int resultInt = result.getInt();
        if (resultInt == 0) {
            return;
        }
        if (resultInt == 88) {
            checkPaperPrint(shtrihMOle);
            return;
        }
        throw makeException(shtrihMOle);
    }

    /**
     * Calls WaitForPrinting until it returns 0. A result of 88 runs the paper prompt and the loop
     * tries again; any other nonzero result throws. The timeout and status properties are set
     * again before each attempt.
     */
    private static void waitForPrinting(@NotNull ActiveXComponent shtrihMOle) throws Exception {
        while (true) {
            shtrihMOle.setProperty("ConnectionTimeout", 5000);
            shtrihMOle.setProperty("StatusCommand", 1);
            Variant result = shtrihMOle.invoke("WaitForPrinting");
            int resultInt = result.getInt();
            if (resultInt == 0)
                break;
            if (resultInt == 88) {
                checkPaperPrint(shtrihMOle);
            } else
                throw makeException(shtrihMOle);
        }
    }

    /**
     * While ResultCode stays 88, shows a modal warning asking for paper, then sends ContinuePrint
     * and checks ResultCode again. The dialog blocks the fiscal executor thread, so queued
     * operations wait until the user confirms; only ResultCode decides the loop, not the return
     * value of ContinuePrint.
     */
    private static void checkPaperPrint(@NotNull ActiveXComponent shtrihMOle) {
        while (shtrihMOle.getProperty("ResultCode").getInt() == 88) {
            JOptionPane.showConfirmDialog(null,
                    "Был недопечатан чек. Вставьте бумагу и продолжите печать.",
                    "Внимание",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            shtrihMOle.invoke("ContinuePrint");
        }
    }

    /**
     * Reads the ECRMode property directly, without issuing a command first.
     */
    private static int getECRMode(@NotNull ActiveXComponent shtrihMOle) {
        return shtrihMOle.getPropertyAsInt("ECRMode");
    }

    /**
     * Formats an amount for the driver with a comma as the decimal separator, for example 1500.50
     * becomes "1500,50"; the scale of the BigDecimal is kept as is.
     */
    private static @NotNull String getSummString(@NotNull BigDecimal summ) {
        return summ.toString().replace('.', ',');
    }

    @SuppressWarnings("unused")
    private static boolean isOneTicketCheck(@NotNull CassaOrder order) {
        BigDecimal priceDiscountSumm = BigDecimal.ZERO;
        BigDecimal chargeSumm = BigDecimal.ZERO;
        for (CassaTicket ticket : order.getTicketList()) {
            CassaSeatOrder seat = ticket.getSeat();
            priceDiscountSumm = priceDiscountSumm.add(ticket.getPrice()).subtract(seat.getDiscount());
            chargeSumm = chargeSumm.add(seat.getServiceCharge());
        }
        return inequality(priceDiscountSumm, order.getPrice().subtract(order.getDiscount())) ||
                inequality(chargeSumm, order.getServiceCharge());
    }

    /**
     * True only when summ1 differs from summ2 by something other than zero or exactly one kopeck:
     * 100.00 against 100.01 gives false, against 100.02 gives true. compareTo is used, so 100.0
     * and 100.00 count as equal.
     */
    private static boolean inequality(@NotNull BigDecimal summ1, @NotNull BigDecimal summ2) {
        return summ1.compareTo(summ2) != 0 &&
                summ1.add(KOPEYKA).compareTo(summ2) != 0 &&
                summ1.subtract(KOPEYKA).compareTo(summ2) != 0;
    }

    /**
     * Builds the message as "(code) description" from the driver's last result; it is returned,
     * not thrown, so the callers throw it.
     */
    private static Exception makeException(@NotNull ActiveXComponent shtrihMOle) {
        int resultCode = shtrihMOle.getProperty("ResultCode").getInt();
        String errorMessage = shtrihMOle.getPropertyAsString("ResultCodeDescription");
        return new Exception("(" + resultCode + ") " + errorMessage);
    }

    private static void afterExecuteInternal(Runnable r, Throwable t) {
        if (t == null && r instanceof Future<?>) {
            try {
                ((Future<?>)r).get();
            } catch (CancellationException | InterruptedException ce) {
                t = ce;
            } catch (ExecutionException ee) {
                t = ee.getCause();
            }
        }
        else if (t != null)
            t.printStackTrace();
    }

    /**
     * Forwards both callbacks to the real listener through SwingUtilities.invokeLater, so listener
     * code runs on the Swing event thread rather than on fiscalExecutor, and the task's call
     * returns at once.
     */
    private static @NotNull PrintCheckListener getListenerWrapper(@NotNull PrintCheckListener listener) {
        return new PrintCheckListener() {

            @Override
            public void onCheckPrinted() {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> {
                    listener.onCheckPrinted();
                });
            }

            @Override
            public void onError(@NotNull Exception ex) {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onError(ex));
            }
        };
    }

    /**
     * Same event-thread forwarding for shift opening.
     */
    private static @NotNull OpenCashierShiftListener getListenerWrapper(@NotNull OpenCashierShiftListener listener) {
        return new OpenCashierShiftListener() {
            @Override
            public void onCashierShiftOpened() {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onCashierShiftOpened());
            }

            @Override
            public void onError(@NotNull Exception ex) {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onError(ex));
            }
        };
    }

    /**
     * Same event-thread forwarding for shift closing.
     */
    private static @NotNull CloseCashierShiftListener getListenerWrapper(@NotNull CloseCashierShiftListener listener) {
        return new CloseCashierShiftListener() {
            @Override
            public void onCashierShiftClosed() {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onCashierShiftClosed());
            }

            @Override
            public void onError(@NotNull Exception ex) {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onError(ex));
            }
        };
    }

    /**
     * Same event-thread forwarding for the serial number; the string is captured and passed to the
     * later listener call.
     */
    private static @NotNull GetSerialListener getListenerWrapper(@NotNull GetSerialListener listener) {
        return new GetSerialListener() {
            @Override
            public void onGetSerial(@NotNull String serialNumber) {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onGetSerial(serialNumber));
            }

            @Override
            public void onError(@NotNull Exception ex) {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onError(ex));
            }
        };
    }

    /**
     * Forwards all three callbacks, including onUnexpectedError, which connected uses when the
     * driver object cannot be created.
     */
    private static @NotNull ConnectedListener getListenerWrapper(@NotNull ConnectedListener listener) {
        return new ConnectedListener() {
            @Override
            public void onConnected() {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onConnected());
            }

            @Override
            public void onError(@NotNull Exception ex) {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onError(ex));
            }

            @Override
            public void onUnexpectedError(@NotNull Exception ex) {
                //noinspection Convert2Lambda
                SwingUtilities.invokeLater(() -> listener.onUnexpectedError(ex));
            }
        };
    }
    /**
     * Unboxes the stored Integer under the lock, so it throws NullPointerException if setComPort
     * never ran.
     */
    private static int getComPort() {
        synchronized (paramMon) {
            return comPortNumber;
        }
    }

    public static int getDepartment() {
        synchronized (paramMon) {
            return department;
        }
    }

    /**
     * Returns the cashier password under the lock; the null check is an assert and runs only when
     * assertions are enabled.
     */
    public static @NotNull String getPasswordCashier() {
        String passwordCashier;
        synchronized (paramMon) {
            passwordCashier = FiscalRegShtrihM.passwordCashier;
        }
        assert passwordCashier != null;
        return passwordCashier;
    }

    /**
     * Read inside the shift-opening task, so the name in effect when the task runs is the one
     * written to the device.
     */
    public static @NotNull String getCashierName() {
        String cashierName;
        synchronized (paramMon) {
            cashierName = FiscalRegShtrihM.cashierName;
        }
        assert cashierName != null;
        return cashierName;
    }

    /**
     * Read inside each task just before connecting, so a queued task uses the password in effect
     * when it starts.
     */
    public static @NotNull String getPasswordAdmin() {
        String passwordAdmin;
        synchronized (paramMon) {
            passwordAdmin = FiscalRegShtrihM.passwordAdmin;
        }
        assert passwordAdmin != null;
        return passwordAdmin ;
    }

    /**
     * Setters only store values under paramMon; tasks read them through the getters when they run,
     * so a change made after submission still applies to a queued task.
     */
    public static void setComPort(int comPortNumber) {
        synchronized (paramMon) {
            FiscalRegShtrihM.comPortNumber = comPortNumber;
        }
    }

    public static void setDepartment(int department) {
        synchronized (paramMon) {
            FiscalRegShtrihM.department = department;
        }
    }

    public static void setPasswordCashier(@NotNull String passwordCashier) {
        synchronized (paramMon) {
            FiscalRegShtrihM.passwordCashier = passwordCashier;
        }
    }

    public static void setCashierName(@NotNull String cashierName) {
        synchronized (paramMon) {
            FiscalRegShtrihM.cashierName = cashierName;
        }
    }

    public static void setPasswordAdmin(@NotNull String passwordAdmin) {
        synchronized (paramMon) {
            FiscalRegShtrihM.passwordAdmin = passwordAdmin;
        }
    }
}
