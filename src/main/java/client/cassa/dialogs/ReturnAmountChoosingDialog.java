/*
 * Lets the cashier choose the refund amount for a set of tickets and then carries out the refund.
 * The two choices are the summed total with the service charge, or the summed price less seat
 * discounts. On OK, the preferences for a connected fiscal register and terminal decide the path.
 * It may first read the register serial into Env, then run either a card return on the pin pad,
 * whose confirmation triggers the server refund, or a direct server refund. Each asynchronous step
 * opens and closes a count on one shared waiting dialog, and each next step opens its count before
 * the previous one closes.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.listeners.TicketsReturnListener;
import client.cassa.model.PaymentMethod;
import client.cassa.net.NetException;
import client.cassa.net.NetManager;
import client.cassa.net.listener.RefundTicketsListener;
import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.listener.GetSerialListener;
import client.cassa.pos.kkt.shtrihm.listener.PrintCheckListener;
import client.cassa.pos.sberbank.PinPadSberbank;
import client.cassa.pos.sberbank.listener.PinPadReturnListener;
import client.cassa.utils.CassaUtil;
import client.cassa.utils.GUICommons;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;
import client.cassa.utils.RendersUtils;
import client.cassa.utils.StringMapper;
import client.component.WaitingDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaTicket;
import server.protocol2.reporter.TicketObj;

/**
 * Apart from the generated components, price and withCharge are the only state the user's choice
 * changes, and every later step reads it from these two fields.
 */
public class ReturnAmountChoosingDialog extends JDialog {

    /**
     * Used for the amount sums, the server's id-price map, the refund result check and the printed
     * check.
     */
    @NotNull
    private final List<CassaTicket> ticketList;
    @NotNull
    private final TicketsReturnListener returnListener;
    /**
     * Shared by every step; each step calls operationStarted before its asynchronous call and
     * operationEnd in its callback, directly or through onFail.
     */
    @NotNull
    private final CountedWaitingDialog countedWaitingDialog;
    /**
     * Null until one of the two radio buttons is selected; the OK handler stops with a message
     * while it is null. This is the amount handed to the pin pad return.
     */
    @Nullable
    private BigDecimal price;
    /**
     * True while the with-charge button is the selected one; it is passed both to the server map
     * builder and to check printing, so both follow the same choice as price.
     */
    private boolean withCharge;

    /**
     * Builds the layout, sums both candidate amounts over ticketList, binds the radio buttons to
     * price and withCharge, and wires OK and Cancel; nothing is sent or printed until OK is
     * pressed.
     */
    public ReturnAmountChoosingDialog(@NotNull Window owner, @NotNull ModalityType modalityType,
                                      @NotNull List<CassaTicket> ticketList, @NotNull PaymentMethod paymentMethod,
                                      @NotNull TicketsReturnListener returnListener) {
        super(owner, modalityType);
        this.ticketList = ticketList;
        this.returnListener = returnListener;
        // The waiting dialog is owned by this dialog, so it stays above it while operations run.
        countedWaitingDialog = new CountedWaitingDialog(new WaitingDialog(this, ModalityType.APPLICATION_MODAL));
        initComponents();
        // The group makes the two choices exclusive; neither is selected at start, which is what
        // keeps price null until the user picks one.
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(withChargeRadioButton);
        radioGroup.add(withoutChargeRadioButton);
        BigDecimal priceWithCharge = BigDecimal.ZERO;
        BigDecimal priceWithoutCharge = BigDecimal.ZERO;
        // Worked example: two tickets each with total sum 550, price 500 and seat discount 0 give
        // 1100 with charge and 1000 without. An empty list leaves both at zero.
        for (CassaTicket ticket : ticketList) {
            priceWithCharge = priceWithCharge.add(ticket.getTotalSum());
            priceWithoutCharge = priceWithoutCharge.add(ticket.getPrice().subtract(ticket.getSeat().getDiscount()));
        }
        // The lambda can only capture effectively final locals, and the loop reassigns both
        // accumulators, hence these copies.
        BigDecimal priceWithChargeFinal = priceWithCharge;
        BigDecimal priceWithoutChargeFinal = priceWithoutCharge;
        ItemListener radioListener = e -> {
            // Only SELECTED events change state; the DESELECTED event fired for the other button
            // is ignored, so the fields always match the button now chosen.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                withCharge = e.getItem().equals(withChargeRadioButton);
                price = withCharge ? priceWithChargeFinal : priceWithoutChargeFinal;
            }
        };
        withChargeRadioButton.addItemListener(radioListener);
        withoutChargeRadioButton.addItemListener(radioListener);
        // The labels show the same sums that the listener later assigns to price.
        priceWithChargeLabel.setText(priceWithCharge.toString());
        priceWithoutChargeLabel.setText(priceWithoutCharge.toString());
        // The renderer shows each method's title rather than its toString.
        paymentTypeComboBox.setRenderer(RendersUtils.create(new StringMapper<PaymentMethod>() {
            @Override
            public String map(PaymentMethod paymentMethod) {
                return paymentMethod.getTitle();
            }
        }));
        // The combo only ever holds the caller's method; adding the first item to an empty Swing
        // combo model selects it, so getSelectedItem below returns it.
        paymentTypeComboBox.addItem(paymentMethod);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checks run in order: amount chosen, then payment method, then register
                // preference. Only the first is shown as a message; the others throw out of the
                // handler.
                if (price == null) {
                    GUICommons.showMessageDialog(ReturnAmountChoosingDialog.this, "Укажите сумму для возврата");
                    return;
                }
                PaymentMethod paymentMethod = (PaymentMethod) paymentTypeComboBox.getSelectedItem();
                if (paymentMethod == null)
                    throw new IllegalStateException("Отсутствует способ расчета");
                // Built once from the current withCharge and shared by every branch below.
                Map<List<Long>, BigDecimal> ticketIdListPriceMap = CassaUtil.getTicketIdListPriceMap(ticketList, withCharge);
                // The preference is a Boolean; null means it was never set and aborts before any
                // operation starts.
                Boolean connectedKKT = Pref.getConnectedKKT();
                if (connectedKKT == null)
                    throw new IllegalStateException("не указан тип ККТ (Подключенная, Автономная)");
                // POS with a connected terminal runs the pin pad return; POS with an autonomous
                // terminal refunds on the server as non-cash with no cheque; CASH refunds as cash.
                // Any other method does nothing here.
                switch (paymentMethod) {
                    case POS:
                        Boolean connectedTerminal = Pref.getConnectedTerminal();
                        if (connectedTerminal == null)
                            throw new IllegalStateException("не указан тип Терминала (Подключенный, Автономный)");
                        if (connectedTerminal) {
                            // Env.posReady must already be true; otherwise the handler throws
                            // before the waiting dialog is involved.
                            if (!Env.posReady)
                                throw new IllegalStateException("Терминал не готов к работе");
                            // With a connected register, the serial number is read first and the
                            // return runs only from success, so later calls can use
                            // Env.serialNumberKKT. The fail body is empty because
                            // getSerialNumberKKT has already shown the error and ended its
                            // operation.
                            if (connectedKKT)
                                getSerialNumberKKT(new IDo() {
                                    @Override
                                    public void success() {
                                        returnPayPOS(ticketIdListPriceMap);
                                    }

                                    @Override
                                    public void fail() {
                                    }
                                });
                            else returnPayPOS(ticketIdListPriceMap);
                        } else {
                            // Same serial-first ordering as above, but the server is called
                            // directly with cash false and no cheque text.
                            if (connectedKKT)
                                getSerialNumberKKT(new IDo() {
                                    @Override
                                    public void success() {
                                        refundTickets(ticketIdListPriceMap, false, null);
                                    }

                                    @Override
                                    public void fail() {
                                    }
                                });
                            else refundTickets(ticketIdListPriceMap, false, null);
                        }
                        break;
                    case CASH:
                        // Cash true means the printed check receives no cheque text.
                        if (connectedKKT)
                            getSerialNumberKKT(new IDo() {
                                @Override
                                public void success() {
                                    refundTickets(ticketIdListPriceMap, true, null);
                                }

                                @Override
                                public void fail() {
                                }
                            });
                        else refundTickets(ticketIdListPriceMap, true, null);
                        break;
                    default:
                        break;
                }
            }
        });
        // Cancel only hides the dialog; nothing has been started at this point.
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
    }

    /**
     * Starts a card return for price. The pin pad first calls saveReturnOperation, where the
     * server refund happens, then reports through onSuccess or onError; each path ends the count
     * opened here.
     */
    private void returnPayPOS(@NotNull final Map<List<Long>, BigDecimal> ticketIdListPriceMap) {
        countedWaitingDialog.operationStarted();
        PinPadSberbank.returnPay(new PinPadReturnListener() {

            // These carry the server statuses and the pin pad cheque from saveReturnOperation to
            // onSuccess.
            private Map<Long, TicketObj.HolderStatus> idHolderStatusMap;
            private String chequeTmp;

            @Override
            public void saveReturnOperation(@NotNull final ResultReciever<Boolean> reciever,
                                            boolean confirmReturn, @NotNull final String cheque) {
                // When the return is not confirmed, the server is never called and false goes back
                // to the pin pad. The server call takes the serial number straight from Env,
                // whatever the register preference.
                if (confirmReturn)
                    NetManager.refundTickets(new RefundTicketsListener() {

                        @Override
                        public void onRefundTickets(@NotNull Map<Long, TicketObj.HolderStatus> idHolderStatusMap) {
                            // Statuses are kept only when every ticket came back refunded.
                            boolean refundResult = checkRefundResult(idHolderStatusMap);
                            if (refundResult)
                                setResponse(idHolderStatusMap);
                            // The boolean tells the pin pad whether the server accepted the
                            // refund.
                            reciever.setResult(refundResult);
                            // The cheque text is kept for the check printed in onSuccess.
                            chequeTmp = cheque;
                        }

                        @Override
                        public void onRefundTicketsFailed(@NotNull NetException e) {
                            // A network failure is reported to the pin pad only as false; no error
                            // dialog is shown from here.
                            reciever.setResult(false);
                        }
                    }, ticketIdListPriceMap, Env.serialNumberKKT);
                else reciever.setResult(false);
            }

            private void setResponse(@NotNull Map<Long, TicketObj.HolderStatus> idHolderStatusMap) {
                this.idHolderStatusMap = idHolderStatusMap;
            }

            @Override
            public void onSuccess() {
                // Printing starts its own waiting operation while the waiting dialog still shows;
                // hiding this dialog first would hide that owned waiting dialog, and printCheck
                // would then show it anew and block before this operation ends.
                returnListener.ticketsReturned(idHolderStatusMap);
                // The preference is read again; printing happens only when it is true, and null
                // counts as not connected.
                Boolean connectedKKT = Pref.getConnectedKKT();
                if (connectedKKT != null && connectedKKT) {
                    try {
                        // The fiscal data supplies the VAT ids, which are converted into the
                        // ticket tax and the service-charge tax.
                        if (Env.fiscal == null) throw new IllegalStateException("Не заданы фискальные данные");
                        printCheck(false, chequeTmp, CassaUtil.getTaxByBilId(Env.fiscal.getTicketVatId()),
                                CassaUtil.getTaxByBilId(Env.fiscal.getServiceChargeVatId()));
                    } catch (RuntimeException e) {
                        // False is passed because operationEnd below already ends this return's
                        // count.
                        onFail("не удалось распечатать чек, " + e.getMessage(), e, false);
                    }
                }
                setVisible(false);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                // Ends the return's count and shows the pin pad's message.
                onFail(e.getMessage(), e, true);
            }
        }, price);
        // Shown after the return has been started, so the call is already running while the modal
        // waiting dialog is up.
        countedWaitingDialog.show();
    }

    /**
     * Reads the register serial into Env.serialNumberKKT, a global that later server and print
     * calls use, then continues with callback.success.
     */
    private void getSerialNumberKKT(@Nullable final IDo callback) {
        countedWaitingDialog.operationStarted();
        FiscalRegShtrihM.getSerialNumber(new GetSerialListener() {
            @Override
            public void onGetSerial(@NotNull String serialNumber) {
                Env.serialNumberKKT = serialNumber;
                // Success runs before operationEnd, so the next step's operationStarted is counted
                // while this one is still open and the waiting dialog is not dropped between
                // steps.
                if (callback != null) callback.success();
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                // onFail ends this count first; callback.fail then runs with nothing left open.
                onFail("не удалось получить серийный номер ККТ", e, true);
                if (callback != null)
                    callback.fail();
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * The cash flag chooses between a cash check and a card check. The cheque text only goes to
     * printing, and every caller in this class passes null.
     */
    private void refundTickets(@NotNull final Map<List<Long>, BigDecimal> ticketIdListPriceMap, final boolean cash,
                               @Nullable final String cheque) {
        Boolean connectedKKT = Pref.getConnectedKKT();
        // The serial number goes to the server only when the register preference is true;
        // otherwise null is sent.
        String serialNumberKKT = null;
        if (connectedKKT != null && connectedKKT) {
            serialNumberKKT = Env.serialNumberKKT;
        }
        countedWaitingDialog.operationStarted();
        NetManager.refundTickets(new RefundTicketsListener() {
            @Override
            public void onRefundTickets(@NotNull Map<Long, TicketObj.HolderStatus> idHolderStatusMap) {
                // A false result means at least one ticket is not refunded. The error is shown,
                // the listener is not told, and the dialog stays visible.
                if (!checkRefundResult(idHolderStatusMap))
                    GUICommons.showErrorDialog(ReturnAmountChoosingDialog.this, "не удалось вернуть билеты");
                else {
                    returnListener.ticketsReturned(idHolderStatusMap);
                    if (connectedKKT != null && connectedKKT) {
                        try {
                            if (Env.fiscal == null) throw new IllegalStateException("Не заданы фискальные данные");
                            printCheck(cash, cheque, CassaUtil.getTaxByBilId(Env.fiscal.getTicketVatId()),
                                    CassaUtil.getTaxByBilId(Env.fiscal.getServiceChargeVatId()));
                        } catch (RuntimeException e) {
                            // False for the same reason as in returnPayPOS: operationEnd at the
                            // end of this callback ends this refund's count.
                            onFail("не удалось распечатать чек, " + e.getMessage(), e, false);
                        }
                    }
                    // hidden after printCheck has counted its operation, as in returnPayPOS
                    setVisible(false);
                }
                // Reached for both outcomes, closing the count opened before the server call.
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onRefundTicketsFailed(NetException e) {
                // The argument's NetException type selects the NetException overload of onFail,
                // which ends this refund's count.
                onFail("не удалось вернуть билеты", e, true);
            }
        }, ticketIdListPriceMap, serialNumberKKT);

        countedWaitingDialog.show();
    }

    /**
     * Returns true only when each ticket in ticketList has status REFUND or REFUND_GATEWAY. A
     * ticket missing from the map yields null and fails the check, extra map entries are ignored,
     * and an empty ticketList gives true.
     */
    private boolean checkRefundResult(@NotNull Map<Long, TicketObj.HolderStatus> idHolderStatusMap) {
        for (CassaTicket ticket : ticketList) {
            TicketObj.HolderStatus holderStatus = idHolderStatusMap.get(ticket.getId());
            if (holderStatus != TicketObj.HolderStatus.REFUND_GATEWAY && holderStatus != TicketObj.HolderStatus.REFUND)
                return false;
        }
        return true;
    }

    /**
     * Prints a sale-return check when the register preference is true, does nothing when it is
     * false, and throws when it is null. All validation throws happen before operationStarted, so
     * callers catching them pass stopWaiting false.
     */
    private void printCheck(boolean cash, @Nullable String cheque, @NotNull FiscalRegShtrihM.Tax ticketTax, FiscalRegShtrihM.Tax serviceChargeTax) {
        Boolean connectedKKT = Pref.getConnectedKKT();
        if (connectedKKT == null)
            throw new IllegalStateException("не указан тип ККТ (Подключенная, Автономная)");
        if (connectedKKT) {
            if (Env.fiscal == null) throw new IllegalStateException("не задан НДС, печать чека невозможна");
            if (!Env.kktReady) throw new IllegalStateException("ККТ не готова к работе");
            // This count is closed in onCheckPrinted, or in onFail on error.
            countedWaitingDialog.operationStarted();
            // The tickets and withCharge decide the check contents, and the cheque text goes only
            // into card checks. The payment agent comes from the same fiscal data as the taxes.
            FiscalRegShtrihM.printCheckSaleReturn(new PrintCheckListener() {
                @Override
                public void onCheckPrinted() {
                    countedWaitingDialog.operationEnd();
                }

                @Override
                public void onError(@NotNull Exception e) {
                    onFail("не удалось распечатать чек, " + e.getMessage(), e, true);
                }
            }, ticketList, withCharge, cash, cash ? null : cheque,
                    CassaUtil.getPaymentAgentByBilId(Env.fiscal.getPaymentAgentId()), ticketTax, serviceChargeTax);
            // Shown after printing has been started, as in the other steps.
            countedWaitingDialog.show();
        }
    }

    /**
     * Same behaviour as the general overload; a NetException argument binds here.
     */
    private void onFail(@NotNull String message, @NotNull NetException e, final boolean stopWaiting) {
        if (stopWaiting) countedWaitingDialog.operationEnd();
        GUICommons.showErrorDialog(this, message, e);
    }

    /**
     * stopWaiting ends one counted operation before showing the error. A check that fails to
     * start passes false, as its callers end their operation afterwards.
     */
    private void onFail(@NotNull String message, @NotNull Exception e, boolean stopWaiting) {
        if (stopWaiting) countedWaitingDialog.operationEnd();
        GUICommons.showErrorDialog(this, message, e);
    }

    /**
     * Lays out a gray-bordered outer panel around a white pane. The pane's single column holds a
     * heading, two radio-and-amount pairs, a separator, the payment-method row and the button bar.
     * The modality is set to application-modal here, after the constructor's super call, so that
     * is the final modality.
     */
    private void initComponents() {
        panel1 = new JPanel();
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        label1 = new JLabel();
        withChargeRadioButton = new JRadioButton();
        priceWithChargeLabel = new JLabel();
        withoutChargeRadioButton = new JRadioButton();
        priceWithoutChargeLabel = new JLabel();
        separator1 = new JSeparator();
        panel2 = new JPanel();
        label2 = new JLabel();
        paymentTypeComboBox = new JComboBox<>();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setModalityType(ModalityType.APPLICATION_MODAL);
        setFont(new Font("Dialog", Font.PLAIN, 14));
        setName("dialog0");
        setMinimumSize(new Dimension(315, 234));
        setBackground(Color.white);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== panel1 ========
        {
            panel1.setBackground(new Color(216, 216, 216));
            panel1.setBorder(new EmptyBorder(5, 5, 5, 5));
            panel1.setLayout(new BorderLayout());

            //======== dialogPane ========
            {
                dialogPane.setBorder(new EmptyBorder(6, 10, 10, 10));
                dialogPane.setFont(new Font("Tahoma", Font.PLAIN, 16));
                dialogPane.setBackground(Color.white);
                dialogPane.setLayout(new BorderLayout());

                //======== contentPanel ========
                {
                    contentPanel.setFont(new Font("Dialog", Font.PLAIN, 14));
                    contentPanel.setBackground(Color.white);
                    // Nearly all spare width goes to the single column, so every row stretches
                    // across the dialog.
                    contentPanel.setLayout(new GridBagLayout());
                    ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0};
                    ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};

                    //---- label1 ----
                    label1.setText("\u0412\u043e\u0437\u0432\u0440\u0430\u0442");
                    label1.setFont(new Font("Dialog", Font.BOLD, 18));
                    contentPanel.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

                    //---- withChargeRadioButton ----
                    withChargeRadioButton.setText("\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0441 \u0441\u0435\u0440. \u0441\u0431\u043e\u0440\u043e\u043c");
                    withChargeRadioButton.setFont(new Font("Sylfaen", Font.PLAIN, 17));
                    withChargeRadioButton.setBackground(Color.white);
                    contentPanel.add(withChargeRadioButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

                    //---- priceWithChargeLabel ----
                    priceWithChargeLabel.setText("1100");
                    priceWithChargeLabel.setFont(new Font("Dialog", Font.BOLD, 18));
                    // The left inset of 24 indents each amount under its radio button.
                    contentPanel.add(priceWithChargeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 24, 0, 0), 0, 0));
                    // The window icons come from Env.
                    setIconImages(Env.frameIcons);

                    //---- withoutChargeRadioButton ----
                    withoutChargeRadioButton.setText("\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0431\u0435\u0437 \u0441\u0435\u0440. \u0441\u0431\u043e\u0440\u0430");
                    withoutChargeRadioButton.setFont(new Font("Sylfaen", Font.PLAIN, 17));
                    withoutChargeRadioButton.setBackground(Color.white);
                    contentPanel.add(withoutChargeRadioButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

                    //---- priceWithoutChargeLabel ----
                    priceWithoutChargeLabel.setText("1000");
                    priceWithoutChargeLabel.setFont(new Font("Dialog", Font.BOLD, 18));
                    contentPanel.add(priceWithoutChargeLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 24, 0, 0), 0, 0));

                    //---- separator1 ----
                    contentPanel.add(separator1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(10, 0, 10, 0), 0, 0));

                    //======== panel2 ========
                    {
                        panel2.setBackground(Color.white);
                        // The label column keeps its preferred width while the combo's column
                        // takes the extra width.
                        panel2.setLayout(new GridBagLayout());
                        ((GridBagLayout)panel2.getLayout()).columnWidths = new int[] {0, 0, 0};
                        ((GridBagLayout)panel2.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};

                        //---- label2 ----
                        label2.setText("\u0421\u043f\u043e\u0441\u043e\u0431 \u0440\u0430\u0441\u0447\u0435\u0442\u0430");
                        label2.setFont(new Font("Tahoma", Font.PLAIN, 14));
                        label2.setBackground(Color.white);
                        panel2.add(label2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 5), 0, 0));

                        //---- paymentTypeComboBox ----
                        panel2.add(paymentTypeComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
                    }
                    contentPanel.add(panel2, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 10, 0), 0, 0));
                }
                dialogPane.add(contentPanel, BorderLayout.CENTER);

                //======== buttonBar ========
                {
                    buttonBar.setBorder(new EmptyBorder(5, 0, 0, 0));
                    buttonBar.setBackground(Color.white);
                    // Column 0 has weight 1 and takes the spare width, pushing OK and Cancel to
                    // the right at widths 85 and 80.
                    buttonBar.setLayout(new GridBagLayout());
                    ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
                    ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

                    //---- okButton ----
                    okButton.setText("OK");
                    buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 5), 0, 0));

                    //---- cancelButton ----
                    cancelButton.setText("\u041e\u0442\u043c\u0435\u043d\u0430");
                    buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                }
                dialogPane.add(buttonBar, BorderLayout.SOUTH);
            }
            panel1.add(dialogPane, BorderLayout.CENTER);
        }
        contentPane.add(panel1, BorderLayout.CENTER);
        // pack runs before setLocationRelativeTo so the dialog is centred on its owner using its
        // final size.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * All components are created in initComponents, which the constructor calls before any
     * listener is attached.
     */
    private JPanel panel1;
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel label1;
    private JRadioButton withChargeRadioButton;
    private JLabel priceWithChargeLabel;
    private JRadioButton withoutChargeRadioButton;
    private JLabel priceWithoutChargeLabel;
    private JSeparator separator1;
    private JPanel panel2;
    private JLabel label2;
    /**
     * Typed to PaymentMethod, matching the cast in the OK handler.
     */
    private JComboBox<PaymentMethod> paymentTypeComboBox;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
