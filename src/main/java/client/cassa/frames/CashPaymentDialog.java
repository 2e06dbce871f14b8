/*
 * Takes payment for an existing order, in cash or by card through a pin pad, and then finishes the
 * order. The cashier enters the amount received and the dialog shows the change; the accept button
 * then starts an asynchronous chain. Depending on the preferences for a connected fiscal register
 * and terminal, the chain may first read the register serial number into Env. It then pays on the
 * pin pad or confirms the order on the server, prepares ticket printing and prints a fiscal check
 * from a freshly loaded order. State goes from NOT_STARTED to WAIT_PAYMENT on the first valid
 * click, and to FINISHED once the order is confirmed.
 */
package client.cassa.frames;

import client.cassa.Env;
import client.cassa.dialogs.CountedWaitingDialog;
import client.cassa.listeners.PaymentSuccessListener;
import client.cassa.model.PaymentMethod;
import client.cassa.net.NetException;
import client.cassa.net.NetManager;
import client.cassa.net.listener.ConfirmOrderListener;
import client.cassa.net.listener.CreateOrderTicketPdfListener;
import client.cassa.net.listener.GetOrderListener;
import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.listener.GetSerialListener;
import client.cassa.pos.kkt.shtrihm.listener.PrintCheckListener;
import client.cassa.pos.sberbank.PinPadSberbank;
import client.cassa.pos.sberbank.listener.PinPadPayListener;
import client.cassa.print.TicketPrinting;
import client.cassa.utils.CassaUtil;
import client.cassa.utils.DocumentSameListener;
import client.cassa.utils.GUICommons;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;
import client.cassa.utils.Utils;
import client.component.WaitingDialog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaFile;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.OrderStatusObj;

/**
 * The order, payment method, due sum and success listener are fixed at construction. Only the
 * state, the parsed received amount and the widgets change afterwards.
 */
public class CashPaymentDialog extends JDialog {

    /**
     * Phases of the accept button. NOT_STARTED validates the input and launches payment.
     * WAIT_PAYMENT has no case in either switch, so clicks and window closing are ignored while
     * payment runs. FINISHED calls finish.
     */
    private enum FinishingState {
        NOT_STARTED,
        WAIT_PAYMENT,
        FINISHED
    }

    private JPanel panel1;
    private JLabel label1;
    private JTextField getAmountTextField;
    private JLabel label2;
    private JTextField priceTextField;
    private JLabel label3;
    private JTextField returnTextField;
    private JCheckBox groupingCheckBox;
    private JPanel panel3;
    private JButton printButton;
    private JButton acceptButton;
    private final PaymentSuccessListener paymentSuccessListener;
    /**
     * Built with this dialog as owner and application modality, and shared by every asynchronous
     * step. Steps open an operation with operationStarted and close it with operationEnd, directly
     * or through onFail, so nested steps overlap inside one waiting dialog.
     */
    private final CountedWaitingDialog countedWaitingDialog = new CountedWaitingDialog(new WaitingDialog(
            this, ModalityType.APPLICATION_MODAL));
    /**
     * Amount due, never reassigned. Both the change display and isValidInput subtract it from the
     * received amount.
     */
    private final BigDecimal toPaySum;

    @NotNull
    private final CassaOrder currentOrder;

    @NotNull
    private final PaymentMethod paymentMethod;
    private FinishingState currentState;
    /**
     * Last received amount that parsed successfully, written only by the document listener. A
     * parse failure keeps the previous value. printCheck hands it to the register, but only for
     * cash checks.
     */
    private BigDecimal getAmount;

    public CashPaymentDialog(Dialog owner,
                             ModalityType modalityType,
                             @NotNull CassaOrder order,
                             @NotNull PaymentMethod paymentMethod,
                             BigDecimal toPaySum,
                             BigDecimal receivedAmount,
                             PaymentSuccessListener paymentSuccessListener) {
        // receivedAmount must be non-null because compareTo is called on it. A value that is not
        // zero by compareTo is shown and locked, so 0.00 counts as zero and leaves the field
        // editable.
        super(owner, modalityType);
        currentOrder = order;
        this.paymentMethod = paymentMethod;
        this.paymentSuccessListener = paymentSuccessListener;
        this.toPaySum = toPaySum;
        currentState = FinishingState.NOT_STARTED;
        // Order matters here. Widgets must exist before listeners attach, and listeners attach
        // before the constructor writes the first received-amount text, so the document listener
        // is already in place when that text arrives.
        initComponents();
        initListeners();
        priceTextField.setText(amountText(toPaySum));
        printButton.setVisible(false);
        if (receivedAmount.compareTo(BigDecimal.ZERO) != 0) {
            getAmountTextField.setText(amountText(receivedAmount));
            getAmountTextField.setEditable(false);
        } else {
            getAmountTextField.setText(amountText(BigDecimal.ZERO));
            // Selects the single starting zero so the first digit typed replaces it instead of
            // following it.
            getAmountTextField.select(0, 1);
        }
        // Only mirrors the saved preference. printCheck reads the preference itself, not this box.
        groupingCheckBox.setSelected(Pref.getCheckGrouping());
    }

    /**
     * Builds two stacked white panels: amount rows and the grouping box on top, and the print and
     * accept buttons below. Labels use an 18 pt font and the amount fields 28 pt, right-aligned
     * like figures on a receipt.
     */
    private void initComponents() {
        panel1 = new JPanel();
        label1 = new JLabel();
        getAmountTextField = new JTextField();
        label2 = new JLabel();
        priceTextField = new JTextField();
        label3 = new JLabel();
        returnTextField = new JTextField();
        groupingCheckBox = new JCheckBox();
        panel3 = new JPanel();
        printButton = new JButton();
        acceptButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("\u0420\u0430\u0441\u0447\u0435\u0442");
        setBackground(Color.white);
        setMinimumSize(new Dimension(400, 300));
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        ((GridBagLayout) contentPane.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) contentPane.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) contentPane.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) contentPane.getLayout()).rowWeights = new double[]{1.0, 0.0, 1.0E-4};

        //======== panel1 ========
        panel1.setBackground(Color.white);
        panel1.setBorder(new EmptyBorder(15, 10, 10, 15));
        // Column 0 holds the labels and column 1 the fields. The trailing 1.0E-4 weights belong to
        // an extra empty column and row that take up leftover space.
        panel1.setLayout(new GridBagLayout());
        ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0};
        ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0E-4};
        ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{0.3, 0.3, 0.3, 0.0, 1.0E-4};

        //---- label1 ----
        label1.setText("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e");
        label1.setFont(new Font("SansSerif", Font.PLAIN, 18));
        panel1.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 25), 0, 0));

        //---- getAmountTextField ----
        getAmountTextField.setFont(new Font("SansSerif", Font.PLAIN, 28));
        getAmountTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        panel1.add(getAmountTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));

        //---- label2 ----
        label2.setText("\u0421\u0443\u043c\u043c\u0430 \u0447\u0435\u043a\u0430");
        label2.setFont(new Font("SansSerif", Font.PLAIN, 18));
        panel1.add(label2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 25), 0, 0));

        //---- priceTextField ----
        priceTextField.setFont(new Font("SansSerif", Font.PLAIN, 28));
        priceTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        // Placeholder until the constructor writes the formatted due amount.
        priceTextField.setText("0");
        priceTextField.setEditable(false);
        priceTextField.setBackground(Color.white);
        panel1.add(priceTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));

        //---- label3 ----
        label3.setText("\u0421\u0434\u0430\u0447\u0430");
        label3.setFont(new Font("SansSerif", Font.PLAIN, 18));
        panel1.add(label3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 25), 0, 0));

        //---- returnTextField ----
        returnTextField.setFont(new Font("SansSerif", Font.PLAIN, 28));
        returnTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        // Starts in the comma decimal form that amountText produces, matching later updates.
        returnTextField.setText("0,00");
        returnTextField.setEditable(false);
        returnTextField.setBackground(Color.white);
        panel1.add(returnTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));

        //---- groupingCheckBox ----
        groupingCheckBox.setText("\u0413\u0440\u0443\u043f\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u0432 \u0447\u0435\u043a\u0435");
        groupingCheckBox.setBackground(Color.white);
        groupingCheckBox.setFont(new Font("SansSerif", Font.PLAIN, 14));
        groupingCheckBox.setFocusPainted(false);
        panel1.add(groupingCheckBox, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        contentPane.add(panel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //======== panel3 ========
        panel3.setBackground(Color.white);
        panel3.setBorder(new EmptyBorder(10, 10, 20, 15));
        panel3.setLayout(new GridBagLayout());
        ((GridBagLayout) panel3.getLayout()).columnWidths = new int[]{0, 0, 0};
        ((GridBagLayout) panel3.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel3.getLayout()).columnWeights = new double[]{1.0, 0.0, 1.0E-4};
        ((GridBagLayout) panel3.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};

        //---- printButton ----
        printButton.setText("\u041f\u0435\u0447\u0430\u0442\u044c \u0431\u0438\u043b\u0435\u0442\u043e\u0432");
        // Column 0 has weight 1, so the print button fills the width left of the accept button. It
        // is hidden by the constructor until showPrintTicketsButton makes it visible.
        panel3.add(printButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

        //---- acceptButton ----
        acceptButton.setText("\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c");
        acceptButton.setFont(new Font("SansSerif", Font.BOLD, 14));
        // Anchored east with vertical fill only, so the accept button keeps its natural width at
        // the right edge.
        panel3.add(acceptButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));

        contentPane.add(panel3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        pack();
        // With a null argument the dialog is centred on the screen rather than on its owner.
        setLocationRelativeTo(null);
    }

    /**
     * Wires four listeners: change recomputation on every text edit, saving the grouping
     * preference, the accept-button state machine and window closing.
     */
    private void initListeners() {
        getAmountTextField.getDocument().addDocumentListener(new DocumentSameListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example with 500 due: typing "1000,5" becomes "1000.5", so getAmount is
                    // 1000.5 and the change is 500.5 before amountText rounds and formats it.
                    // Typing "450" gives -50, which is shown as zero.
                    String sAmount = getAmountText();
                    try {
                        getAmount = new BigDecimal(sAmount);
                    } catch (Exception e) {
                        // An unparsable entry returns here, leaving both getAmount and the change
                        // field unchanged, with a message dialog that has no parent window.
                        GUICommons.showMessageDialog(null, "Неправильный формат суммы \"Получено\". " +
                                "Допустимые символы: цифры, одна \",\" или \".\"");
                        return;
                    }
                    BigDecimal toReturnAmount = getAmount.subtract(toPaySum);
                    if (toReturnAmount.compareTo(BigDecimal.ZERO) > 0) {
                        returnTextField.setText(amountText(toReturnAmount));
                    } else {
                        returnTextField.setText(amountText(BigDecimal.ZERO));
                    }
                } catch (Exception ex) {
                    // Any other exception from the computation resets the change to zero instead
                    // of escaping the document listener.
                    returnTextField.setText(amountText(BigDecimal.ZERO));
                }
            }
        }));
        groupingCheckBox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // Saved on each click, so the choice carries over to later dialogs. Once payment
                // starts the box is disabled, which freezes the value printCheck will read.
                Pref.setCheckGrouping(groupingCheckBox.isSelected());
            }
        });
        acceptButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // WAIT_PAYMENT has no case here, so repeated clicks during payment start nothing
                // new.
                switch (currentState) {
                    case NOT_STARTED:
                        if (isValidInput()) {
                            // All preference checks run before the state changes. A missing
                            // setting throws while the state is still NOT_STARTED, so the next
                            // click checks again.
                            Boolean connectedKKT = Pref.getConnectedKKT();
                            if (connectedKKT == null) throw new IllegalStateException("не указан тип ККТ (Подключенная, Автономная)");
                            // The terminal checks of a card payment run here too, for the same
                            // reason.
                            Boolean connectedTerminal = Pref.getConnectedTerminal();
                            // Terminal settings matter only for card payments. The terminal type
                            // must be set, and a connected terminal must also report ready through
                            // Env.posReady.
                            if (paymentMethod == PaymentMethod.POS) {
                                if (connectedTerminal == null) throw new IllegalStateException("не указан тип Терминала (Подключенный, Автономный)");
                                if (connectedTerminal && !Env.posReady)
                                    throw new IllegalStateException("Терминал не готов к работе");
                            }
                            // Disables the box so the grouping preference read later during check
                            // printing matches what the cashier saw.
                            groupingCheckBox.setEnabled(false);
                            // From here on the state is WAIT_PAYMENT; nothing below moves it
                            // back.
                            currentState = FinishingState.WAIT_PAYMENT;
                            acceptButton.setText("Ожидание оплаты");
                            // With a connected register the serial number is read first, because
                            // both confirmation paths send Env.serialNumberKKT. A connected
                            // terminal then pays through the pin pad, while an autonomous terminal
                            // or cash goes straight to server confirmation; cash=true is passed
                            // only on the cash path.
                            switch (paymentMethod) {
                                case POS:
                                    if (connectedTerminal) {
                                        if (connectedKKT) {
                                            getSerialNumberKKT(new IDo() {
                                                @Override
                                                public void success() {
                                                    payPOS();
                                                }

                                                // Nothing to do here, because getSerialNumberKKT's
                                                // onError has already shown the error and ended its
                                                // operation before calling fail.
                                                @Override
                                                public void fail() {
                                                }
                                            });
                                        } else {
                                            payPOS();
                                        }
                                    } else {
                                        if (connectedKKT) {
                                            getSerialNumberKKT(new IDo() {
                                                @Override
                                                public void success() {
                                                    confirmOrder(false);
                                                }

                                                @Override
                                                public void fail() {
                                                }
                                            });
                                        } else {
                                            confirmOrder(false);
                                        }
                                    }
                                    break;
                                case CASH:
                                    if (connectedKKT) {
                                        getSerialNumberKKT(new IDo() {
                                            @Override
                                            public void success() {
                                                confirmOrder(true);
                                            }

                                            @Override
                                            public void fail() {
                                            }
                                        });
                                    } else {
                                        confirmOrder(true);
                                    }
                                    break;
                            }
                        } else {
                            // Shown when the change would be negative; the state stays NOT_STARTED
                            // so the amount can be corrected.
                            JOptionPane.showMessageDialog(CashPaymentDialog.this,
                                    "Сумма меньше необходимой",
                                    "Информация", JOptionPane.INFORMATION_MESSAGE);
                        }
                        break;
                    case FINISHED:
                        finish();
                        break;
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing in any other state is not intercepted. JDialog's default close operation
                // then hides the window without calling the success listener.
                switch (currentState) {
                    case FINISHED:
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Card payment through the pin pad. The pin pad calls back into this listener:
     * savePayOperation confirms the order on the server and answers through the receiver, while
     * onSuccess and onError finish the step. The pay operation opened here closes in onSuccess or
     * through onFail.
     */
    private void payPOS() {
        countedWaitingDialog.operationStarted();
        PinPadSberbank.pay(new PinPadPayListener() {
            // Kept between callbacks so onSuccess can pass the pin pad's cheque text on to the
            // fiscal check.
            private String cheque;

            @Override
            public void savePayOperation(@NotNull final ResultReciever<Boolean> reciever,
                                         boolean confirmPay,
                                         @NotNull String cheque) {
                this.cheque = cheque;
                // A false confirmPay, a failed request and a status other than 2 all answer false
                // to the receiver. Only a confirmed order answers true.
                if (confirmPay) {
                    NetManager.confirmOrder(new ConfirmOrderListener() {
                        @Override
                        public void onConfirmOrder(@NotNull OrderStatusObj status) {
                            // As on the cash path, only status id 2 counts as paid; any other
                            // status makes the pin pad roll the payment back.
                            if (status.getId() != 2) {
                                reciever.setResult(false);
                                return;
                            }
                            // The state and button text change before the receiver is told true,
                            // so the dialog can already be finished when the pin pad completes.
                            currentState = FinishingState.FINISHED;
                            acceptButton.setText("Закрыть");
                            reciever.setResult(true);
                        }

                        @Override
                        public void onConfirmOrderFailed(NetException e) {
                            reciever.setResult(false);
                        }
                    }, currentOrder.getId(), paymentMethod.getId(), Env.serialNumberKKT);
                } else {
                    reciever.setResult(false);
                }
            }

            @Override
            public void onSuccess() {
                // Ticket printing is prepared before the check, and both open their own operations
                // before the pay operation ends below. The check runs only when the register
                // preference is set and true.
                showPrintTicketsButton(currentOrder.getId());
                Boolean connectedKKT = Pref.getConnectedKKT();
                if (connectedKKT != null) {
                    if (connectedKKT) {
                        try {
                            printCheck(false, cheque, CassaUtil.getTaxByBilId(Env.fiscal.getTicketVatId()), CassaUtil.getTaxByBilId(Env.fiscal.getServiceChargeVatId()));
                        } catch (RuntimeException e) {
                            // stopWaiting is false because the operationEnd after this block
                            // closes the pay operation; passing true would end it a second time.
                            onFail("не удалось распечатать чек, " + e.getMessage(), e, false);
                        }
                    }
                }
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                onFail(e.getMessage(), e, true);
            }
        }, currentOrder.getId(), toPaySum);
        countedWaitingDialog.show();
    }

    /**
     * Reads the register serial number into Env.serialNumberKKT, then runs the continuation.
     * success runs before operationEnd, so the continuation opens its own operation while this one
     * is still counted. On error, onFail ends the operation first and then fail is called.
     */
    private void getSerialNumberKKT(@Nullable final IDo ido) {
        countedWaitingDialog.operationStarted();
        FiscalRegShtrihM.getSerialNumber(new GetSerialListener() {
            @Override
            public void onGetSerial(@NotNull String serialNumber) {
                Env.serialNumberKKT = serialNumber;
                if (ido != null) ido.success();
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                onFail("не удалось получить серийный номер ККТ", e, true);
                if (ido != null) ido.fail();
            }
        });
        countedWaitingDialog.show();
    }

    /**
     * Confirms the order on the server for cash or for an autonomous terminal, sending the serial
     * number read earlier if there was one. Only status id 2 continues. Any other status ends the
     * operation and shows an error, and the state remains WAIT_PAYMENT.
     */
    private void confirmOrder(final boolean cash) {
        countedWaitingDialog.operationStarted();
        NetManager.confirmOrder(new ConfirmOrderListener() {
            @Override
            public void onConfirmOrder(@NotNull OrderStatusObj status) {
                if (status.getId() != 2) {
                    countedWaitingDialog.operationEnd();
                    GUICommons.showErrorDialog(CashPaymentDialog.this, "не удалось оплатить билеты");
                    return;
                }
                // Unlike the pin pad path, FINISHED is set here only inside
                // showPrintTicketsButton.
                showPrintTicketsButton(currentOrder.getId());
                Boolean connectedKKT = Pref.getConnectedKKT();
                if (connectedKKT != null) {
                    if (connectedKKT) {
                        try {
                            printCheck(cash, null, CassaUtil.getTaxByBilId(Env.fiscal.getTicketVatId()), CassaUtil.getTaxByBilId(Env.fiscal.getServiceChargeVatId()));
                        } catch (RuntimeException e) {
                            // stopWaiting is false for the same reason as in payPOS: the
                            // operationEnd below closes this step.
                            onFail("не удалось распечатать чек, " + e.getMessage(), e, false);
                        }
                    }
                }
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onConfirmOrderFailed(NetException e) {
                onFail("не удалось оплатить билеты", e, true);
            }
        }, currentOrder.getId(), paymentMethod.getId(), Env.serialNumberKKT);
        countedWaitingDialog.show();
    }

    /**
     * Prints a sale check on a connected register, from the order as the server now holds it. A
     * missing register type, missing fiscal settings or a register that is not ready throw
     * IllegalStateException to the caller before any operation opens. With an autonomous register
     * it does nothing.
     */
    private void printCheck(boolean cash, @Nullable String cheque,
                            @NotNull final FiscalRegShtrihM.Tax ticketTax,
                            @NotNull final FiscalRegShtrihM.Tax serviceChargeTax) {
        Boolean connectedKKT = Pref.getConnectedKKT();
        if (connectedKKT == null) throw new IllegalStateException("не указан тип ККТ (Подключенная, Автономная)");
        if (connectedKKT) {
            if (Env.fiscal == null)
                throw new IllegalStateException("не задан НДС, печать чека невозможна");
            if (!Env.kktReady)
                throw new IllegalStateException("ККТ не готова к работе");
            countedWaitingDialog.operationStarted();
            NetManager.getOrder(new GetOrderListener() {
                @Override
                public void onGetOrder(CassaOrder order) {
                    // The received amount reaches the register only for cash. The cheque is
                    // non-null only after a pin pad payment. Grouping comes from the preference
                    // frozen when payment started.
                    FiscalRegShtrihM.printCheckSale(new PrintCheckListener() {
                        @Override
                        public void onCheckPrinted() {
                            countedWaitingDialog.operationEnd();
                        }

                        @Override
                        public void onError(@NotNull Exception e) {
                            onFail("не удалось распечатать чек, " + e.getMessage(), e, true);
                        }
                    }, order, cash, cash ? getAmount : null, cheque, CassaUtil.getPaymentAgentByBilId(Env.fiscal.getPaymentAgentId()),
                            ticketTax, serviceChargeTax, Pref.getCheckGrouping());
                }

                @Override
                public void onGetOrderFailed(NetException e) {
                    onFail("не удалось загрузить заказ для формирования чека", e, true);
                }
            }, currentOrder.getId(), null, null, null);
            countedWaitingDialog.show();
        }
    }

    /**
     * Sets up ticket printing after a confirmed order. With a ready printer the PDFs are fetched
     * now and the button prints them. Otherwise the state becomes FINISHED at once, and the button
     * first goes through printer setup, fetching PDFs only when setup returns false. Either print
     * path calls finish after printOrSave.
     */
    private void showPrintTicketsButton(final long orderId) {
        try {
            if (TicketPrinting.isReady()) {
                countedWaitingDialog.operationStarted();
                NetManager.createOrderTicketPdf(new CreateOrderTicketPdfListener() {
                    @Override
                    public void onCreateOrderTicketPdf(@NotNull List<CassaFile> pdfList) {
                        // The fetched PDF list is captured, so a click prints it without another
                        // server request.
                        printButton.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                if (printButton.isEnabled()) {
                                    TicketPrinting.printOrSave(orderId, pdfList);
                                    finish();
                                }
                            }
                        });
                        acceptButton.setText("Закрыть");
                        printButton.setVisible(true);
                        countedWaitingDialog.operationEnd();
                        // With a ready printer FINISHED is set only after the PDFs arrive; if
                        // fetching fails it is set without the print button, as the order is
                        // paid.
                        currentState = FinishingState.FINISHED;
                    }

                    @Override
                    public void onCreateOrderTicketPdfFailed(NetException e) {
                        currentState = FinishingState.FINISHED;
                        acceptButton.setText("Закрыть");
                        // The state becomes FINISHED before the error is shown, so the dialog can
                        // still be closed through finish although tickets were not loaded.
                        onFail("не удалось загрузить билеты для печати с сервера", e, true);
                    }
                }, orderId, TicketPrinting.getThermoTemplateNameOrNull());
                countedWaitingDialog.show();
            } else {
                currentState = FinishingState.FINISHED;
                acceptButton.setText("Закрыть");
                printButton.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (printButton.isEnabled()) {
                            try {
                                // A true result means setup was just requested, so the cashier is
                                // told to press again. A false result fetches the PDFs and prints
                                // them.
                                if (!GUICommons.requestPrintingInit(CashPaymentDialog.this)) {
                                    countedWaitingDialog.operationStarted();
                                    NetManager.createOrderTicketPdf(new CreateOrderTicketPdfListener() {
                                        @Override
                                        public void onCreateOrderTicketPdf(@NotNull List<CassaFile> pdfList) {
                                            TicketPrinting.printOrSave(orderId, pdfList);
                                            countedWaitingDialog.operationEnd();
                                            // Ends this fetch's own operation before finish hides
                                            // the dialog.
                                            finish();
                                        }

                                        @Override
                                        public void onCreateOrderTicketPdfFailed(NetException e) {
                                            onFail("не удалось загрузить билеты для печати с сервера", e, true);
                                        }
                                    }, orderId, TicketPrinting.getThermoTemplateNameOrNull());
                                    countedWaitingDialog.show();
                                } else {
                                    JOptionPane.showMessageDialog(CashPaymentDialog.this, "После выбора принтера и шаблона, нажмите \"Печать билетов\" еще раз", "Печать", JOptionPane.INFORMATION_MESSAGE);
                                }
                            } catch (Exception ex) {
                                onFail("не удалось распечатать билеты", ex, true);
                            }
                        }
                    }
                });
                printButton.setVisible(true);
            }
        } catch (Exception ex) {
            // Exceptions thrown while setting up either branch, for example from the printer
            // readiness check, are reported here.
            onFail("не удалось подготовить печать билетов", ex, true);
        }
    }

    /**
     * Valid when received minus due is zero or more. With 500 due, "500,00" gives 0.00 and passes,
     * and "499,99" gives -0.01 and fails. It parses the field text itself rather than using
     * getAmount.
     */
    private boolean isValidInput() {
        String sAmount = getAmountText();
        BigDecimal amount = new BigDecimal(sAmount);
        BigDecimal toReturnAmount = amount.subtract(toPaySum);
        return toReturnAmount.compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * Java picks this overload for NetException arguments because it is the more specific type. It
     * behaves exactly like the general one.
     */
    private void onFail(@NotNull String message, @NotNull NetException e, boolean stopWaiting) {
        if (stopWaiting) countedWaitingDialog.operationEnd();
        GUICommons.showErrorDialog(this, message, e);
    }

    private void onFail(@NotNull String message, @NotNull Exception e, boolean stopWaiting) {
        if (stopWaiting) countedWaitingDialog.operationEnd();
        GUICommons.showErrorDialog(this, message, e);
    }

    /**
     * Hides rather than disposes the dialog, then reports the order id to the listener given at
     * construction.
     */
    private void finish() {
        setVisible(false);
        paymentSuccessListener.onPaymentAccepted(currentOrder.getId());
    }

    private String getAmountText() {
        // Lets the cashier type a comma as the decimal separator by turning it into the point that
        // BigDecimal parsing needs.
        return getAmountTextField.getText().replace(',', '.');
    }

    @NotNull
    private String amountText(@NotNull BigDecimal amount) {
        // Reverses getAmountText's separator swap: it rounds through Utils, then shows a comma
        // instead of a point.
        return Utils.fractionalUnitsScaleRounding(amount).toString().replace('.', ',');
    }
}
