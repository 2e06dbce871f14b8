/*
 * A Swing dialog that turns a seat reservation into an order, then pays for or cancels that order.
 * The CartStatus passed in picks the starting mode. setOrderMode switches between an editable
 * reserve form with a create button and a read-only order form with pay and cancel buttons. Seat
 * and unseat removals, order creation and cancellation go through NetManager. Their callbacks
 * update currentReserve, currentOrder and cartStatus, redraw the totals through the two
 * invalidateView overloads and notify the caller's listeners. Each network or KKT call is wrapped
 * in operationStarted/operationEnd on one shared CountedWaitingDialog, and a ReservationUtils
 * countdown drives the timer label.
 */
package client.cassa.frames;

import client.cassa.Env;
import client.cassa.dialogs.CountedWaitingDialog;
import client.cassa.listeners.CartListener;
import client.cassa.listeners.PaymentCancelledListener;
import client.cassa.listeners.PaymentSuccessListener;
import client.cassa.listeners.RemoveSeatListener;
import client.cassa.listeners.RemoveUnseatListener;
import client.cassa.listeners.ReservationChangedListener;
import client.cassa.listeners.ReservationEmptyListener;
import client.cassa.model.CartStatus;
import client.cassa.model.PaymentMethod;
import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;
import client.cassa.model.SelectedUnseats;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;
import client.cassa.net.NetException;
import client.cassa.net.NetManager;
import client.cassa.net.listener.CancelOrderListener;
import client.cassa.net.listener.CreateOrderListener;
import client.cassa.net.listener.GetCartListener;
import client.cassa.net.listener.ReservationListener;
import client.cassa.panels.SelectedActionsSeatsPanels;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.listener.GetSerialListener;
import client.cassa.utils.CassaUtil;
import client.cassa.utils.DocumentSameListener;
import client.cassa.utils.GUICommons;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;
import client.cassa.utils.RendersUtils;
import client.cassa.utils.ReservationUtils;
import client.cassa.utils.Utils;
import client.component.WaitingDialog;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.HorizontalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaSeatReserve;
import server.protocol2.cassa.OrderStatusObj;

/**
 * Acts as the removal listener for its own seats panel and as the countdown listener for
 * ReservationUtils. Both callbacks change the shared selection maps, the current reserve or the
 * timer text.
 */
public class PaymentDialog extends JDialog implements RemoveSeatListener,
        RemoveUnseatListener, ReservationChangedListener {
    private JPanel panel1;
    /**
     * Left-hand list of selected seats and unseats. This dialog registers itself for its removal
     * callbacks and switches removal on or off through setEditable.
     */
    private SelectedActionsSeatsPanels selectedActionsSeatsPanels;
    private JPanel panel2;
    private JPanel panel15;
    private JLabel label1;
    /**
     * Buyer's full name. It must hold two words when any event needs a full name, and it is sent
     * as null when empty.
     */
    private JTextField usernameTextField;
    private JLabel label2;
    /**
     * Buyer's phone. It is checked only for emptiness, and only when an event requires a phone.
     */
    private JTextField phoneTextField;
    private JLabel label3;
    /**
     * Optional e-mail. When filled it must match PATTERN_EMAIL before an order is created.
     */
    private JTextField emailTextField;
    private JLabel label4;
    private JScrollPane scrollPane1;
    /**
     * The constructor hides this area and its label, no code shows them again, and createOrder
     * does not read its text.
     */
    private JTextArea commentTextArea;
    private JLabel label5;
    /**
     * Discount percent typed for a reserve. Every document change reparses it in
     * discountValueUpdated, and the order view writes the order's own percent back into it.
     */
    private JTextField discountTextField;
    private JLabel label6;
    /**
     * Filled in the constructor from CassaUtil's list. The selected item is sent with the order
     * and decides how the pay dialog starts.
     */
    private JComboBox<PaymentMethod> paymentTypeComboBox;
    private JPanel panel9;
    /**
     * Caption and value pair rewritten by both invalidateView overloads with the current percent
     * and discount amount.
     */
    private JLabel discountLabel;
    private JLabel discountValueLabel;
    private JPanel panel10;
    /**
     * Caption and value pair for the service charge, rewritten on every redraw.
     */
    private JLabel commissionLabel;
    private JLabel commissionValueLabel;
    private JPanel panel11;
    private JLabel label11;
    /**
     * Ticket count: the summed seat-list sizes of a reserve, or the seat-list size of an order.
     */
    private JLabel amountTicketsLabel;
    private JPanel panel12;
    private JPanel panel3;
    private JLabel label13;
    /**
     * Amount to pay, mirroring currentTotalPrice after every redraw.
     */
    private JLabel priceLabel;
    private JPanel panel13;
    /**
     * Enabled only in order mode by setOrderMode. Its action refuses to run while disabled.
     */
    private JButton cancelButton;
    /**
     * Holds the create and pay buttons as two cards in one slot, so only one of them is visible at
     * a time.
     */
    private JPanel payCancelCardPanel;
    private JButton createButton;
    private JButton payButton;
    private JPanel panel14;
    /**
     * Countdown text, rewritten on each onReservationChanged tick.
     */
    private JLabel reservationTimeLabel;

    /**
     * Base text of the name label. markFullNameRequired prefixes it with "* " when a full name is
     * required, replacing the text set in initComponents.
     */
    @NotNull
    private static final String NAME_LABEL_TEXT = "Имя Фамилия";
    /**
     * Base text of the phone label. markPhoneNumberRequired prefixes it with "* " when required.
     */
    @NotNull
    private static final String PHONE_LABEL_TEXT = "Телефон";

    /**
     * Builds the widget tree: a two-column content pane with the seats panel on the left, and the
     * buyer form, totals, buttons and countdown stacked on the right. Texts set here are only
     * starting values. The redraw methods, the mark methods and onReservationChanged overwrite
     * most of them. The first block creates every field because later layout code and the
     * constructor use them all.
     */
    private void initComponents() {
        panel1 = new JPanel();
        selectedActionsSeatsPanels = new SelectedActionsSeatsPanels();
        panel2 = new JPanel();
        panel15 = new JPanel();
        label1 = new JLabel();
        usernameTextField = new JTextField();
        label2 = new JLabel();
        phoneTextField = new JTextField();
        label3 = new JLabel();
        emailTextField = new JTextField();
        label4 = new JLabel();
        scrollPane1 = new JScrollPane();
        commentTextArea = new JTextArea();
        label5 = new JLabel();
        discountTextField = new JTextField();
        label6 = new JLabel();
        paymentTypeComboBox = new JComboBox<>();
        panel9 = new JPanel();
        discountLabel = new JLabel();
        discountValueLabel = new JLabel();
        panel10 = new JPanel();
        commissionLabel = new JLabel();
        commissionValueLabel = new JLabel();
        panel11 = new JPanel();
        label11 = new JLabel();
        amountTicketsLabel = new JLabel();
        panel12 = new JPanel();
        panel3 = new JPanel();
        label13 = new JLabel();
        priceLabel = new JLabel();
        panel13 = new JPanel();
        cancelButton = new JButton();
        payCancelCardPanel = new JPanel();
        createButton = new JButton();
        payButton = new JButton();
        panel14 = new JPanel();
        reservationTimeLabel = new JLabel();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("\u041e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430");
        // Keeps the dialog wide enough for the fixed 460-pixel seats column plus the form column.
        setMinimumSize(new Dimension(950, 470));
        Container contentPane = getContentPane();
        // Column 0 is fixed at 460 pixels for the seats panel. Column 1 has weight 1.0 and so
        // takes all extra width for the form panel.
        contentPane.setLayout(new GridBagLayout());
        ((GridBagLayout)contentPane.getLayout()).columnWidths = new int[] {460, 0, 0};
        ((GridBagLayout)contentPane.getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)contentPane.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
        ((GridBagLayout)contentPane.getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

        //======== panel1 ========
        {
            panel1.setBackground(Color.white);
            // A black outline plus 20 pixels of inner padding, the same frame panel2 uses.
            panel1.setBorder(new CompoundBorder(
                LineBorder.createBlackLineBorder(),
                new EmptyBorder(20, 20, 20, 20)));
            panel1.setPreferredSize(new Dimension(0, 173));
            panel1.setMinimumSize(new Dimension(0, 155));
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)panel1.getLayout()).rowHeights = new int[] {0, 0};
            ((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
            ((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

            //======== selectedActionsSeatsPanels ========
            {
                selectedActionsSeatsPanels.setBackground(Color.white);
            }
            // A single cell with fill BOTH and row/column weight 1.0 in panel1's layout, so the
            // seats list fills the whole framed area.
            panel1.add(selectedActionsSeatsPanels, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        // No right inset here. The 10-pixel gap between the two columns comes only from panel2's
        // left inset.
        contentPane.add(panel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(10, 10, 10, 0), 0, 0));

        //======== panel2 ========
        {
            panel2.setBackground(Color.white);
            panel2.setBorder(new CompoundBorder(
                LineBorder.createBlackLineBorder(),
                new EmptyBorder(20, 20, 20, 20)));
            panel2.setPreferredSize(new Dimension(0, 515));
            panel2.setMinimumSize(new Dimension(0, 429));
            // Seven rows, top to bottom: form, discount, charge, ticket count, total, buttons,
            // countdown. Only row 0 has vertical weight, so the form absorbs extra height and the
            // lines below keep their preferred height.
            panel2.setLayout(new GridBagLayout());
            ((GridBagLayout)panel2.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)panel2.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
            ((GridBagLayout)panel2.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
            ((GridBagLayout)panel2.getLayout()).rowWeights = new double[] {1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

            //======== panel15 ========
            {
                panel15.setBackground(Color.white);
                // Label/field grid with labels in a fixed 139-pixel column. Row 3, which holds the
                // comment area, is the only row with vertical weight.
                panel15.setLayout(new GridBagLayout());
                ((GridBagLayout)panel15.getLayout()).columnWidths = new int[] {139, 0, 0};
                ((GridBagLayout)panel15.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
                ((GridBagLayout)panel15.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
                ((GridBagLayout)panel15.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};

                //---- label1 ----
                label1.setText("\u0418\u043c\u044f \u0444\u0430\u043c\u0438\u043b\u0438\u044f");
                // This label's starting text is replaced by markFullNameRequired on each reserve
                // redraw, but not by the order redraw.
                label1.setFont(new Font("SansSerif", Font.PLAIN, 16));
                label1.setPreferredSize(new Dimension(0, 21));
                label1.setMinimumSize(new Dimension(0, 21));
                label1.setMaximumSize(new Dimension(2147483647, 21));
                panel15.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 10), 0, 0));

                //---- usernameTextField ----
                usernameTextField.setMinimumSize(new Dimension(0, 20));
                usernameTextField.setMaximumSize(new Dimension(0, 2147483647));
                usernameTextField.setPreferredSize(new Dimension(0, 20));
                panel15.add(usernameTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- label2 ----
                label2.setText("\u0422\u0435\u043b\u0435\u0444\u043e\u043d");
                // This label's starting text is replaced by markPhoneNumberRequired on each
                // reserve redraw.
                label2.setFont(new Font("SansSerif", Font.PLAIN, 16));
                label2.setMaximumSize(new Dimension(2147483647, 21));
                label2.setMinimumSize(new Dimension(0, 21));
                label2.setPreferredSize(new Dimension(0, 21));
                panel15.add(label2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 10), 0, 0));

                //---- phoneTextField ----
                phoneTextField.setMinimumSize(new Dimension(0, 20));
                phoneTextField.setMaximumSize(new Dimension(0, 2147483647));
                phoneTextField.setPreferredSize(new Dimension(0, 20));
                panel15.add(phoneTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- label3 ----
                label3.setText("E-mail");
                label3.setFont(new Font("SansSerif", Font.PLAIN, 16));
                label3.setMaximumSize(new Dimension(2147483647, 21));
                label3.setMinimumSize(new Dimension(0, 21));
                label3.setPreferredSize(new Dimension(0, 21));
                panel15.add(label3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 10), 0, 0));

                //---- emailTextField ----
                emailTextField.setMaximumSize(new Dimension(0, 2147483647));
                emailTextField.setMinimumSize(new Dimension(0, 20));
                emailTextField.setPreferredSize(new Dimension(0, 20));
                panel15.add(emailTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- label4 ----
                label4.setText("\u041f\u0440\u0438\u043c\u0435\u0447\u0430\u043d\u0438\u0435");
                label4.setFont(new Font("SansSerif", Font.PLAIN, 16));
                label4.setMaximumSize(new Dimension(2147483647, 21));
                label4.setMinimumSize(new Dimension(0, 21));
                label4.setPreferredSize(new Dimension(0, 21));
                // Anchored NORTH with horizontal fill only, so the caption stays at the top beside
                // the taller comment area.
                panel15.add(label4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 5, 10), 0, 0));

                //======== scrollPane1 ========
                {

                    //---- commentTextArea ----
                    commentTextArea.setLineWrap(true);
                    commentTextArea.setMaximumSize(new Dimension(0, 2147483647));
                    commentTextArea.setPreferredSize(new Dimension(0, 160));
                    scrollPane1.setViewportView(commentTextArea);
                }
                panel15.add(scrollPane1, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- label5 ----
                label5.setText("\u0421\u043a\u0438\u0434\u043a\u0430, %");
                label5.setFont(new Font("SansSerif", Font.PLAIN, 16));
                label5.setMaximumSize(new Dimension(2147483647, 21));
                label5.setMinimumSize(new Dimension(0, 21));
                label5.setPreferredSize(new Dimension(0, 21));
                panel15.add(label5, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 10), 0, 0));

                //---- discountTextField ----
                discountTextField.setMinimumSize(new Dimension(0, 20));
                discountTextField.setMaximumSize(new Dimension(0, 2147483647));
                discountTextField.setPreferredSize(new Dimension(0, 20));
                panel15.add(discountTextField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- label6 ----
                label6.setText("\u0421\u043f\u043e\u0441\u043e\u0431 \u043e\u043f\u043b\u0430\u0442\u044b");
                label6.setFont(new Font("SansSerif", Font.PLAIN, 16));
                label6.setMaximumSize(new Dimension(2147483647, 21));
                label6.setMinimumSize(new Dimension(0, 21));
                label6.setPreferredSize(new Dimension(0, 21));
                panel15.add(label6, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 10), 0, 0));

                //---- paymentTypeComboBox ----
                paymentTypeComboBox.setBackground(Color.white);
                panel15.add(paymentTypeComboBox, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            panel2.add(panel15, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel9 ========
            {
                panel9.setBackground(Color.white);
                panel9.setPreferredSize(new Dimension(0, 21));
                panel9.setMinimumSize(new Dimension(0, 21));
                panel9.setMaximumSize(new Dimension(0, 32767));
                // A swingx HorizontalLayout with a 5-pixel gap puts the caption and value side by
                // side. The same pattern repeats for the charge, count and total lines.
                panel9.setLayout(new HorizontalLayout(5));

                //---- discountLabel ----
                discountLabel.setText("\u0421\u0443\u043c\u043c\u0430 \u0441\u043a\u0438\u0434\u043a\u0438 (0%):");
                discountLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
                // Clearing the explicit sizes lets the label size itself to its text, which
                // changes on every redraw.
                discountLabel.setPreferredSize(null);
                discountLabel.setMinimumSize(null);
                discountLabel.setMaximumSize(null);
                panel9.add(discountLabel);

                //---- discountValueLabel ----
                discountValueLabel.setText("0.00 \u0440\u0443\u0431.");
                discountValueLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
                panel9.add(discountValueLabel);
            }
            panel2.add(panel9, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel10 ========
            {
                panel10.setBackground(Color.white);
                panel10.setMaximumSize(new Dimension(0, 32767));
                panel10.setMinimumSize(new Dimension(0, 21));
                panel10.setPreferredSize(new Dimension(0, 21));
                panel10.setLayout(new HorizontalLayout(5));

                //---- commissionLabel ----
                commissionLabel.setText("\u0421\u0443\u043c\u043c\u0430 \u0441\u0431\u043e\u0440\u0430 (0%):");
                commissionLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
                commissionLabel.setMaximumSize(null);
                commissionLabel.setMinimumSize(null);
                commissionLabel.setPreferredSize(null);
                panel10.add(commissionLabel);

                //---- commissionValueLabel ----
                commissionValueLabel.setText("0.00 \u0440\u0443\u0431.");
                commissionValueLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
                panel10.add(commissionValueLabel);
            }
            panel2.add(panel10, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel11 ========
            {
                panel11.setBackground(Color.white);
                panel11.setLayout(new HorizontalLayout(5));

                //---- label11 ----
                label11.setText("\u041a\u043e\u043b-\u0432\u043e \u0431\u0438\u043b\u0435\u0442\u043e\u0432:");
                label11.setFont(new Font("SansSerif", Font.PLAIN, 16));
                label11.setMaximumSize(null);
                label11.setMinimumSize(null);
                label11.setPreferredSize(null);
                panel11.add(label11);

                //---- amountTicketsLabel ----
                amountTicketsLabel.setText("0");
                amountTicketsLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
                amountTicketsLabel.setPreferredSize(null);
                amountTicketsLabel.setMinimumSize(null);
                amountTicketsLabel.setMaximumSize(null);
                panel11.add(amountTicketsLabel);
            }
            panel2.add(panel11, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel12 ========
            {
                panel12.setBackground(Color.white);
                panel12.setLayout(new HorizontalLayout(5));

                //======== panel3 ========
                {
                    panel3.setBackground(Color.white);
                    // The caption sits in its own grid anchored SOUTH with a 3-pixel bottom inset,
                    // so the 16-point text lines up toward the bottom of the 28-point price beside
                    // it.
                    panel3.setLayout(new GridBagLayout());
                    ((GridBagLayout)panel3.getLayout()).columnWidths = new int[] {0, 0};
                    ((GridBagLayout)panel3.getLayout()).columnWeights = new double[] {0.0, 1.0E-4};
                    ((GridBagLayout)panel3.getLayout()).rowWeights = new double[] {1.0};

                    //---- label13 ----
                    label13.setText("\u0421\u0443\u043c\u043c\u0430 \u0437\u0430\u043a\u0430\u0437\u0430:");
                    label13.setFont(new Font("SansSerif", Font.PLAIN, 16));
                    label13.setVerticalAlignment(SwingConstants.BOTTOM);
                    label13.setMaximumSize(null);
                    label13.setMinimumSize(null);
                    label13.setPreferredSize(null);
                    panel3.add(label13, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 3, 0), 0, 0));
                }
                panel12.add(panel3);

                //---- priceLabel ----
                priceLabel.setText("0.00 \u0440\u0443\u0431.");
                priceLabel.setFont(new Font("SansSerif", Font.PLAIN, 28));
                // The total is drawn larger and in green to stand out from the other lines.
                priceLabel.setForeground(new Color(6, 131, 6));
                priceLabel.setMaximumSize(null);
                priceLabel.setMinimumSize(null);
                priceLabel.setPreferredSize(null);
                panel12.add(priceLabel);
            }
            panel2.add(panel12, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel13 ========
            {
                panel13.setBackground(Color.white);
                // Weights of 0.5 and 0.5 split the width equally between the cancel button and the
                // create/pay slot.
                panel13.setLayout(new GridBagLayout());
                ((GridBagLayout)panel13.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout)panel13.getLayout()).rowHeights = new int[] {0, 0};
                ((GridBagLayout)panel13.getLayout()).columnWeights = new double[] {0.5, 0.5, 1.0E-4};
                ((GridBagLayout)panel13.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

                //---- cancelButton ----
                cancelButton.setText("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437");
                cancelButton.setFont(new Font("SansSerif", Font.BOLD, 16));
                panel13.add(cancelButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //======== payCancelCardPanel ========
                {
                    // The card names added below must equal createButtonCard and payButtonCard,
                    // which setOrderMode uses to flip between them.
                    payCancelCardPanel.setLayout(new CardLayout());

                    //---- createButton ----
                    createButton.setText("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0437\u0430\u043a\u0430\u0437");
                    createButton.setFont(new Font("SansSerif", Font.BOLD, 16));
                    payCancelCardPanel.add(createButton, "createButtonCard");

                    //---- payButton ----
                    payButton.setText("\u041e\u043f\u043b\u0430\u0442\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437");
                    payButton.setFont(new Font("SansSerif", Font.BOLD, 16));
                    payCancelCardPanel.add(payButton, "payButtonCard");
                }
                panel13.add(payCancelCardPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            panel2.add(panel13, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //======== panel14 ========
            {
                panel14.setBackground(Color.white);
                panel14.setLayout(new GridBagLayout());
                ((GridBagLayout)panel14.getLayout()).columnWidths = new int[] {0, 0};
                ((GridBagLayout)panel14.getLayout()).rowHeights = new int[] {0, 0};
                ((GridBagLayout)panel14.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
                ((GridBagLayout)panel14.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

                //---- reservationTimeLabel ----
                reservationTimeLabel.setText("\u041e\u0442\u043c\u0435\u043d\u0430 \u0431\u0440\u043e\u043d\u0438 \u0447\u0435\u0440\u0435\u0437: 10:00 \u043c\u0438\u043d");
                reservationTimeLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));
                // Centred in its row without horizontal stretch.
                panel14.add(reservationTimeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            panel2.add(panel14, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        contentPane.add(panel2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(10, 10, 10, 10), 0, 0));
        // pack runs first so the dialog has its final size before it is centred over the owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    @NotNull
    private static final Pattern PATTERN_EMAIL = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");

    // 100
    @NotNull
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @NotNull
    private static final String createButtonCard = "createButtonCard";
    @NotNull
    private static final String payButtonCard = "payButtonCard";

    /**
     * максимальный процент скидки
     */
    @NotNull
    private final BigDecimal maxDiscountPercent;

    /**
     * The caller's map, held by reference, so removals here are seen by the caller. Emptied tariff
     * and event entries are dropped, and a non-empty map makes each redraw refresh the unseat
     * list.
     */
    @NotNull
    private final Map<CassaActionEvent, SelectedUnseats> selectedUnseats;
    /**
     * The caller's map of seat selections per event, held by reference. onRemoveSeat removes seats
     * and drops an event once it has none left.
     */
    @NotNull
    private final Map<CassaActionEvent, SelectedSeats> selectedSeats;

    /**
     * Receives the current status, reserve and order on window close, after order creation (as
     * ORDER) and after a cart reload (as RESERVE).
     */
    private final CartListener cartListener;
    /**
     * Called when a redraw gets a null reserve, after a cancel that returns status id 3, and after
     * a failed create that has no user-facing message.
     */
    private final ReservationEmptyListener reservationEmptyListener;
    /**
     * Not called here. It is handed to CashPaymentDialog when the pay button opens it.
     */
    private final PaymentSuccessListener paymentSuccessListener;

    // панель ожидания действий
    private final CountedWaitingDialog countedWaitingDialog;
    /**
     * Countdown source. update gets the reserve's or order's timeout in seconds, stop is called
     * when the reserve or order is null, and this dialog unregisters itself on close or expiry.
     */
    private final ReservationUtils reservationUtils;
    /**
     * Read from payCancelCardPanel once initComponents has installed the CardLayout. setOrderMode
     * uses it to show one button card.
     */
    private final CardLayout payCancelLayout;

    /**
     * текущий статус {@link PaymentDialog#currentReserve} или {@link PaymentDialog#currentOrder}
     */
    @NotNull
    private CartStatus cartStatus;
    /**
     * текущая бронь
     */
    @Nullable
    private CassaReserve currentReserve;
    /**
     * текущий заказ
     */
    @Nullable
    private CassaOrder currentOrder;
    /**
     * диалог оплаты
     */
    private CashPaymentDialog cashPaymentDialog;
    /**
     * текущий процент скидки
     */
    private BigDecimal currentDiscountPercent;
    /**
     * сумма к оплате
     */
    private BigDecimal currentTotalPrice;
    /**
     * отображается ли заказ (иначе бронь)
     */
    @NotNull
    private AtomicBoolean isOrder = new AtomicBoolean();


    /**
     * Stores the caller's state, builds the UI, fills the payment methods and wires listeners,
     * then draws either the order or the reserve. Throws IllegalStateException when cartStatus is
     * ORDER with a null order, or any other status with a null reserve. currentDiscountPercent is
     * set before the first redraw because the reserve redraw multiplies by it.
     */
    public PaymentDialog(
            @NotNull Window owner,
            @NotNull CartStatus cartStatus,
            @Nullable CassaReserve reserve,
            @Nullable CassaOrder order,
            @NotNull ReservationUtils reservationUtils,
            @NotNull ModalityType modalityType,
            @NotNull Map<CassaActionEvent, SelectedSeats> selectedSeats,
            @NotNull Map<CassaActionEvent, SelectedUnseats> selectedUnseats,
            @NotNull CartListener cartListener,
            @NotNull ReservationEmptyListener reservationEmptyListener,
            @NotNull PaymentCancelledListener paymentCancelledListener,
            @NotNull PaymentSuccessListener paymentSuccessListener) {
        super(owner, modalityType);

        this.cartListener = cartListener;
        // The waiting dialog is owned by this dialog and application-modal. The counted wrapper is
        // shared by every network and KKT call here.
        countedWaitingDialog = new CountedWaitingDialog(new WaitingDialog(this, ModalityType.APPLICATION_MODAL));
        this.reservationEmptyListener = reservationEmptyListener;
        this.paymentSuccessListener = paymentSuccessListener;
        this.reservationUtils = reservationUtils;
        this.selectedUnseats = selectedUnseats;
        this.selectedSeats = selectedSeats;
        this.cartStatus = cartStatus;
        currentReserve = reserve;
        currentOrder = order;

        initComponents();
        // Must run after initComponents, because the CardLayout is only installed there.
        payCancelLayout = (CardLayout) payCancelCardPanel.getLayout();

        // Each payment method is displayed by its title.
        paymentTypeComboBox.setRenderer(RendersUtils.create(s -> s.getTitle()));
        // Adding to an empty JComboBox selects the first item, so a payment method is selected
        // from the start when the list is non-empty.
        for (PaymentMethod value : CassaUtil.getPaymentMethodList()) paymentTypeComboBox.addItem(value);

        // Listeners are attached before the first redraw. The order redraw writes the discount
        // field, and that change reaches discountValueUpdated, which returns early because
        // cartStatus is already ORDER.
        initListeners();

        // Discounts typed above 100 percent are rejected in isDiscountOutOfRange.
        maxDiscountPercent = HUNDRED;
        currentDiscountPercent = BigDecimal.ZERO;

        // ORDER means an already created order awaiting payment. Any other status is treated as a
        // reserve that still has to become an order.
        if (cartStatus == CartStatus.ORDER) {
            if (order == null)
                throw new IllegalStateException("заказ переданный для его покупки не должен быть null");

            invalidateView(order);
        } else {
            if (reserve == null)
                throw new IllegalStateException("бронь переданная для ее покупки не должена быть null");

            invalidateView(reserve);
        }

        // Runs after drawing so the buttons and editability match the mode just shown.
        setOrderMode(cartStatus == CartStatus.ORDER);

        // не отображаем примечание
        label4.setVisible(false);
        // The comment row is hidden together with its label4 caption.
        scrollPane1.setVisible(false);
    }

    /**
     * Wires the close handler, the cancel, create and pay buttons, the seats panel removal
     * callbacks and the discount field. Each button first checks its preconditions, then, when a
     * KKT is connected, refreshes its serial before calling the server.
     */
    private void initListeners() {
        // Closing the window hands the dialog's final state back to the caller, unregisters from
        // the countdown and disposes the dialog.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);

                // Tells the caller what this dialog ended with, for example an order created here
                // instead of the reserve it was opened with.
                cartListener.onCartChanged(cartStatus, currentReserve, currentOrder);
                reservationUtils.removeListener(PaymentDialog.this);
                dispose();
            }
        });

        // The cancel button only applies to an order. In a connected KKT setup it fetches the
        // serial first, and otherwise it cancels straight away with the stored serial.
        cancelButton.addActionListener(e -> {
            if (cancelButton.isEnabled()) {
                // A tri-state preference. null throws, true reads the serial from the KKT first,
                // and false uses Env.serialNumberKKT as it is.
                Boolean connectedKKT = Pref.getConnectedKKT();

                if (connectedKKT == null)
                    throw new IllegalStateException("не указан тип ККТ (Подключенная, Автономная)");

                if (connectedKKT) {
                    // On fail nothing more happens here, because getSerialNumberKKT has already
                    // shown the error and ended its wait.
                    getSerialNumberKKT(new IDo() {
                        @Override
                        public void success() {
                            cancelOrder();
                        }

                        @Override
                        public void fail() {
                        }
                    });
                } else {
                    cancelOrder();
                }
            }
        });

        // Removal clicks in the seats panel come back to onRemoveSeat and onUnseatRemove.
        selectedActionsSeatsPanels.setRemoveUnseatListener(this);
        selectedActionsSeatsPanels.setRemoveSeatListener(this);

        // Every edit of the discount field recomputes the reserve totals.
        discountTextField.getDocument().addDocumentListener(new DocumentSameListener(() -> discountValueUpdated()));

        // создать заказ
        createButton.addActionListener(e -> {

            // Validates the buyer data against the reserve's events, then creates the order,
            // reading the KKT serial first when one is connected.
            if (createButton.isEnabled()) {

                // Create is only shown in reserve mode, so a missing reserve is treated as a
                // broken state.
                if (currentReserve == null)
                    throw new IllegalStateException("null current reserve");

                String fullNameTmp = usernameTextField.getText();
                // When any event in the reserve requires a full name, the text must contain at
                // least two words separated by a single space; spaces around it do not count.
                if (isFullNameRequired(currentReserve.getActionList())
                        && (fullNameTmp.isEmpty() || fullNameTmp.trim().split(" ").length < 2)) {
                    JOptionPane.showMessageDialog(this, "Введите имя и фамилию", "Информация",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // When an event requires a phone, only emptiness is checked. No phone format is
                // enforced.
                String phoneTmp = phoneTextField.getText();
                if (isPhoneNumberRequired(currentReserve.getActionList()) && phoneTmp.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Введите телефонный номер", "Информация",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // E-mail is optional. A filled value that fails the pattern moves focus to the
                // field and stops the create.
                String emailTmp = emailTextField.getText();
                if (!emailTmp.isEmpty()) {
                    if (!PATTERN_EMAIL.matcher(emailTmp).matches()) {
                        emailTextField.requestFocus();
                        JOptionPane.showMessageDialog(this,
                                "Формат email адресата \"" + emailTmp + "\" не верный",
                                "Ошибка",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // Empty fields are sent as null rather than as empty strings.
                String email = emailTextField.getText().isEmpty() ? null : emailTextField.getText();
                String fullName = usernameTextField.getText().isEmpty() ? null : usernameTextField.getText();
                String phone = phoneTextField.getText().isEmpty() ? null : phoneTextField.getText();

                // The combo box always has a selection after the constructor unless the method
                // list was empty, in which case this throws.
                PaymentMethod paymentMethod = (PaymentMethod) paymentTypeComboBox.getSelectedItem();
                if (paymentMethod == null)
                    throw new IllegalStateException("null payment method");

                // A zero discount is sent as null, so a discount is only sent when one is actually
                // set.
                BigDecimal discountPercent = currentDiscountPercent.compareTo(BigDecimal.ZERO) == 0 ? null :
                        currentDiscountPercent;

                Boolean connectedKKT = Pref.getConnectedKKT();
                if (connectedKKT == null)
                    throw new IllegalStateException("не указан тип ККТ (Подключенная, Автономная)");

                if (connectedKKT) {
                    // If reading the serial fails, no order is created and the reserve stays as it
                    // is.
                    getSerialNumberKKT(new IDo() {
                        @Override
                        public void success() {
                            createOrder(email, phone, fullName, discountPercent, paymentMethod);
                        }

                        @Override
                        public void fail() {
                        }
                    });
                } else {
                    createOrder(email, phone, fullName, discountPercent, paymentMethod);
                }
            }
        });

        // оплатить заказ
        payButton.addActionListener(e -> {
            // Does nothing unless both the KKT and the terminal report ready. It then opens the
            // payment dialog for the current order.
            if (CassaUtil.iskktReady() && CassaUtil.isTerminalReady()) {
                if (currentOrder == null) throw new IllegalStateException("null current order");

                PaymentMethod paymentMethod = (PaymentMethod) paymentTypeComboBox.getSelectedItem();
                if (paymentMethod == null) throw new IllegalStateException("null payment method");

                // ограничение платежного терминала
                if (paymentMethod == PaymentMethod.POS
                        && Pref.getConnectedTerminal() != null
                        && Pref.getConnectedTerminal().equals(Boolean.TRUE)
                        && !Env.cartCurrency.equals(Env.RUB)){
                    throw new IllegalStateException("Платёжный терминал работает только в рублях");
                }


                // POS payments start with the full amount as received, for example 945 for a 945
                // total. Other methods start at zero.
                BigDecimal receivedAmount = paymentMethod == PaymentMethod.POS ? currentTotalPrice : BigDecimal.ZERO;

                // An application-modal dialog, so setVisible below blocks until it closes. It gets
                // the order, method, amount due and the success listener.
                cashPaymentDialog = new CashPaymentDialog(
                        PaymentDialog.this,
                        ModalityType.APPLICATION_MODAL,
                        currentOrder,
                        paymentMethod,
                        currentTotalPrice,
                        receivedAmount,
                        paymentSuccessListener);
                cashPaymentDialog.setVisible(true);
            }
        });
    }

    /**
     * Asks the server to cancel currentOrder using the current KKT serial. Only status id 3 counts
     * as success, and any other status keeps the dialog open with an error.
     */
    private void cancelOrder() {
        if (currentOrder == null)
            throw new IllegalStateException("null current order");

        // Opened before the request. Both callback paths close it again: directly on success, and
        // through the two-argument onFail on failure.
        countedWaitingDialog.operationStarted();

        NetManager.cancelOrder(new CancelOrderListener() {
            @Override
            public void onCancelOrder(@NotNull OrderStatusObj status) {
                countedWaitingDialog.operationEnd();

                // Any status other than id 3 shows its name in the error, and the order stays as
                // it is.
                if (status.getId() != 3) {
                    GUICommons.showErrorDialog(
                            PaymentDialog.this,
                            "не удалось отменить заказ: " + status.getName()
                    );
                    return;
                }

                // After a successful cancel, the caller is told the reservation is gone.
                reservationEmptyListener.onReservationEmpty();
            }

            @Override
            public void onCancelOrderFailed(@NotNull NetException e) {
                // The two-argument onFail also ends the waiting operation.
                onFail("не удалось отменить заказ", e);
            }
        }, currentOrder.getId(), Env.serialNumberKKT);

        // Shown after the request has been sent, so the dialog waits on a call that is already
        // running.
        countedWaitingDialog.show();
    }

    /**
     * Sends the reserve's buyer data, discount, payment method id and KKT serial to create an
     * order. On success the dialog switches into order mode. On failure it either keeps the
     * reserve for another try or reports it as gone.
     */
    private void createOrder(
            @Nullable String email,
            @Nullable String phone,
            @Nullable String fullName,
            @Nullable BigDecimal discountPercent,
            @NotNull PaymentMethod paymentMethod) {
        countedWaitingDialog.operationStarted();

        NetManager.createOrder(new CreateOrderListener() {
            @Override
            public void onCreateOrder(@NotNull CassaOrder order) {
                // The countdown switches from the reserve's timeout to the order's timeout.
                setReservationUtils(order);

                // cartStatus becomes ORDER before invalidateView writes the discount field, so
                // discountValueUpdated returns early instead of recomputing the now cleared
                // reserve.
                currentReserve = null;
                cartStatus = CartStatus.ORDER;
                currentOrder = order;

                invalidateView(order);
                cartListener.onCartChanged(CartStatus.ORDER, null, order);
                // Locks the form and shows the pay and cancel buttons.
                setOrderMode(true);

                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onCreateOrderFailed(@NotNull NetException e) {
                // A user-facing message leaves the reserve and form as they were so the entry can
                // be corrected. Any other failure shows a generic error and reports the
                // reservation as empty.
                if (e.getErrorForUser() != null) {
                    JOptionPane.showMessageDialog(PaymentDialog.this, e.getErrorForUser(), "Внимание", JOptionPane.ERROR_MESSAGE);
                } else {
                    // Passes false because the wait is ended once at the end of this callback for
                    // both branches.
                    onFail("не удалось создать заказ", e, false);
                    reservationEmptyListener.onReservationEmpty();
                }

                countedWaitingDialog.operationEnd();
            }
        }, null, email, phone, fullName, discountPercent, paymentMethod.getId(), Env.serialNumberKKT);

        countedWaitingDialog.show();
    }

    /**
     * Reads the serial number from the KKT into Env.serialNumberKKT, which every order, cancel and
     * unreserve call here sends, and then runs the given callback.
     */
    private void getSerialNumberKKT(@Nullable IDo ido) {
        countedWaitingDialog.operationStarted();

        FiscalRegShtrihM.getSerialNumber(new GetSerialListener() {
            @Override
            public void onGetSerial(@NotNull String serialNumber) {
                Env.serialNumberKKT = serialNumber;

                // The callback runs before this wait ends. A follow-up call such as createOrder
                // therefore opens its own operation while this one is still open.
                if (ido != null) ido.success();

                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onError(@NotNull Exception e) {
                // Passes true because the success path's operationEnd is never reached on error.
                onFail("не удалось получить серийный номер ККТ", e, true);
                if (ido != null) ido.fail();
            }
        });

        countedWaitingDialog.show();
    }

    /**
     * Countdown tick from ReservationUtils. It formats the minutes and seconds with minPairDigits
     * and closes the flow at 0:00.
     */
    @Override
    public void onReservationChanged(int leftMinutes, int leftSeconds) {
        String timeValue = ReservationUtils.minPairDigits(leftMinutes) + ":" + ReservationUtils.minPairDigits(leftSeconds);

        // The wording for order or reserve follows isOrder, which the last invalidateView call
        // set.
        reservationTimeLabel.setText("Отмена " + (isOrder.get() ? "заказа" : "брони") + " через: " + timeValue);

        // At exactly 0:00 it shows a notice, hides this dialog and stops listening, so no further
        // ticks update the label.
        if (leftMinutes == 0 && leftSeconds == 0) {
            JOptionPane.showMessageDialog(PaymentDialog.this,
                    "Время отведенное на бронирование место закончено");
            PaymentDialog.this.setVisible(false);
            reservationUtils.removeListener(PaymentDialog.this);
        }
    }

    /**
     * Unreserves one seat on the server. On success it removes the seat from the reserve, the
     * selection map and the panel. On failure it reloads the whole cart.
     */
    @Override
    public void onRemoveSeat(@NotNull SelectedSeats selectedSeats, @NotNull SeatInfo seatInfo) {
        countedWaitingDialog.operationStarted();

        NetManager.unReserve(new ReservationListener() {
            @Override
            public void onReservation(@Nullable CassaReserve reserve) {
                // Updates the countdown from the returned reserve. A null reserve stops it, and
                // the redraw below then reports the reservation as empty.
                PaymentDialog.this.setReserve(reserve);

                // The seat is dropped from the model before the panel, so the panel and the map
                // agree when the redraw runs.
                selectedSeats.getSeats().remove(seatInfo);
                selectedActionsSeatsPanels.removeSeat(selectedSeats, seatInfo);

                // An event with no seats left is removed from the shared map, so the redraw skips
                // it.
                if (selectedSeats.getSeats().isEmpty()) {
                    PaymentDialog.this.selectedSeats.remove(selectedSeats.getActionEvent());
                }

                invalidateView(reserve);

                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onReservationFailed(@NotNull NetException e) {
                // Passes false: updateCart opens its own operation before this one ends below, so
                // the waiting dialog sees the reload start before the removal finishes.
                onFail("не удалось разбронировать место", e, false);
                updateCart();

                countedWaitingDialog.operationEnd();
            }
        }, Collections.singleton(seatInfo.getId()), Env.serialNumberKKT);

        countedWaitingDialog.show();
    }

    /**
     * Removes one unseat for the given tariff. Throws IllegalStateException when that tariff has
     * no entry or an empty set. The model is changed only after the server confirms the unreserve.
     */
    @Override
    public synchronized void onUnseatRemove(
            @NotNull SelectedUnseats selectedUnseats,
            @NotNull TariffCategoryPrice<?> tariffCategoryPrice,
            @NotNull UnseatInfo unseat) {

        Map<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats = selectedUnseats.getUnseats();
        Set<UnseatInfo> unseatIdSet = unseats.get(tariffCategoryPrice);
        // The set is read before the server call and changed inside the success callback.
        if (unseatIdSet != null && !unseatIdSet.isEmpty()) {

            unreserveUnseat(unseat.getId(), new IDo() {
                @Override
                public void success() {
                    PaymentDialog.this.selectedActionsSeatsPanels.removeUnseat(selectedUnseats, tariffCategoryPrice, unseat);

                    // For the last unseat of a tariff the whole tariff entry is dropped, and the
                    // event is dropped too once no tariff remains.
                    if (unseatIdSet.size() == 1) {
                        unseats.remove(tariffCategoryPrice);

                        if (unseats.isEmpty()) {
                            PaymentDialog.this.selectedUnseats.remove(selectedUnseats.getActionEvent());
                        }
                    } else {
                        unseatIdSet.remove(unseat);
                    }
                }

                @Override
                public void fail() {
                }
            });
        } else {
            throw new IllegalStateException("пустой список");
        }
    }

    /**
     * Reloads the cart from the server, after which this dialog's reserve, the caller's view and
     * the totals all follow the server copy. Used to recover after a failed unreserve.
     */
    private void updateCart() {
        countedWaitingDialog.operationStarted();

        NetManager.getCart(new GetCartListener() {
            @Override
            public void onGetCart(@Nullable CassaReserve reserve) {
                setReserve(reserve);
                // The reloaded cart is always reported to the caller as a reserve.
                cartListener.onCartChanged(CartStatus.RESERVE, reserve, null);
                invalidateView(reserve);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onGetCartFailed(NetException ex) {
                // The two-argument onFail ends the waiting operation this method opened.
                onFail("не удалось загрузить корзину покупателя с сервера", ex);
            }
        });

        countedWaitingDialog.show();
    }

    /**
     * Restarts the countdown from the reserve's timeout, or stops it for null, then stores the
     * reserve.
     */
    private void setReserve(@Nullable CassaReserve reserve) {
        setReservationUtils(reserve);
        currentReserve = reserve;
    }

    /**
     * Turns the typed discount into currentDiscountPercent and redraws the reserve. Text that is
     * empty, unparseable or outside 0-100 gives 0, for example "150" or "abc" gives 0 and "12.5"
     * gives 12.5.
     */
    private void discountValueUpdated() {
        // In order mode the discount comes from the order itself. Returning here stops the order
        // redraw's write to the field from triggering a reserve computation.
        if (cartStatus == CartStatus.ORDER) return;

        String stringSale = discountTextField.getText();
        if (stringSale.isEmpty()) {
            currentDiscountPercent = BigDecimal.ZERO;
        } else {
            // Starts at zero, so text that fails to parse leaves the discount at zero.
            BigDecimal discountValue = BigDecimal.ZERO;
            try {
                discountValue = new BigDecimal(stringSale);

                if (isDiscountOutOfRange(discountValue)) {
                    discountValue = BigDecimal.ZERO;
                }
            } catch (Throwable ignore) {
            }

            currentDiscountPercent = discountValue;
        }

        // A null currentReserve here ends in reservationEmptyListener via invalidateView.
        invalidateView(currentReserve);
    }

    /**
     * Draws a reserve: it adds the service charge to the price, applies the discount percent to
     * that sum, and fills every total label. For example, price 1000, charge 50 and discount 10
     * give a charge percent of 5, a total of 1050, a discount of 105, a charge shown as 45 and 945
     * to pay. A null cart means the reservation is gone.
     */
    private void invalidateView(@Nullable CassaReserve cart) {
        if (cart == null) {
            reservationEmptyListener.onReservationEmpty();
            return;
        }

        // The redraw also makes this cart the current reserve and switches the countdown wording
        // to the reserve wording.
        currentReserve = cart;
        isOrder.set(false);

        BigDecimal totalDiscount;
        BigDecimal chargeDiscount;
        BigDecimal totalSum;
        BigDecimal sum = cart.getPrice();

        BigDecimal serviceCharge;
        BigDecimal serviceChargePercent;
        // A zero price sets every amount to zero and skips the percent division, which would
        // otherwise divide by zero.
        if (sum.compareTo(BigDecimal.ZERO) == 0) {
            serviceCharge = BigDecimal.ZERO;
            serviceChargePercent = BigDecimal.ZERO;
            totalSum = BigDecimal.ZERO;

            totalDiscount = BigDecimal.ZERO;
            chargeDiscount = BigDecimal.ZERO;
        } else {
            serviceCharge = cart.getServiceCharge();

            // The charge as a percent of the price, rounded half-up to the currency's fraction
            // digits. For example 50*100/1000 = 5.00, shown as 5.
            serviceChargePercent = stripTrailingZerosUnnecessary(
                    serviceCharge.multiply(HUNDRED)
                            .divide(sum, Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));

            totalSum = sum.add(serviceCharge);

            // The discount applies to the price plus the charge. For example 1050*10/100 = 105.00.
            totalDiscount = totalSum.multiply(currentDiscountPercent)
                    .divide(HUNDRED, Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP);

            // The part of the discount that falls on the charge. For example 50*10/100 = 5.00,
            // used to show the charge after discount.
            chargeDiscount = serviceCharge.multiply(currentDiscountPercent)
                    .divide(HUNDRED, Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
        }

        // Also stored for the pay button, which passes it to CashPaymentDialog.
        currentTotalPrice = stripTrailingZerosUnnecessary(totalSum.subtract(totalDiscount));

        discountLabel.setText("Сумма скидки (" + stripTrailingZerosUnnecessary(currentDiscountPercent) + "%):");
        discountValueLabel.setText(stripTrailingZerosUnnecessary(totalDiscount) + " " + Env.cartCurrency);
        commissionLabel.setText("Сумма сбора (" + serviceChargePercent + "%):");
        // Shows the charge minus its share of the discount. For example 50 - 5 = 45.
        commissionValueLabel.setText(stripTrailingZerosUnnecessary(serviceCharge.subtract(chargeDiscount)) + " " + Env.cartCurrency);
        priceLabel.setText(currentTotalPrice + " " + Env.cartCurrency);
        amountTicketsLabel.setText(String.valueOf(amount(cart)));

        // Adds a "* " marker to the labels when any event in the cart requires a name or a phone.
        markFullNameRequired(isFullNameRequired(cart.getActionList()));
        markPhoneNumberRequired(isPhoneNumberRequired(cart.getActionList()));

        // The panel lists are refreshed only when there is something selected. Prices are
        // recomputed with the current discount.
        if (!selectedUnseats.isEmpty()) {
            selectedActionsSeatsPanels.refreshUnseats(selectedUnseats, cart, currentDiscountPercent);
        }

        if (!selectedSeats.isEmpty()) {
            selectedActionsSeatsPanels.refreshSeats(selectedSeats, cart, currentDiscountPercent);
        }
    }

    /**
     * Draws an order from its server totals, working the percents back out: discount percent =
     * discount*100/price, and charge percent = charge*100/(price - discount). For example, price
     * 1000, discount 100 and charge 45 give 10% and 5%. The charge before discount is 45*100/90 =
     * 50, so the discount shown is 100 + 5 = 105.
     */
    private void invalidateView(@NotNull CassaOrder order) {
        isOrder.set(true);

        // данные покупателя
        usernameTextField.setText(order.getFullName() == null ? "" : order.getFullName());
        // Selects the method matching the order's payment method id.
        paymentTypeComboBox.setSelectedItem(PaymentMethod.valueOf(order.getPaymentMethod().getId()));

        BigDecimal chargePercent;
        BigDecimal chargeDiscount;
        // A zero total is shown as a 100 percent discount with a zero charge, and no division
        // takes place.
        if (order.getTotalSum().compareTo(BigDecimal.ZERO) == 0) {
            currentDiscountPercent = HUNDRED;

            chargePercent = BigDecimal.ZERO;

            chargeDiscount = BigDecimal.ZERO;
        } else {

            currentDiscountPercent = stripTrailingZerosUnnecessary(order
                    .getDiscount()
                    .multiply(HUNDRED)
                    .divide(order.getPrice(), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));

            // The charge percent is taken relative to the price after discount, matching how the
            // reserve view computes the charge before discounting it.
            chargePercent = stripTrailingZerosUnnecessary(order.getServiceCharge()
                    .multiply(HUNDRED)
                    .divide(order.getPrice().subtract(order.getDiscount()), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP));

            // Rebuilds the charge before discount: charge*100/(100 - percent). For example
            // 45*100/90 = 50.00.
            BigDecimal orderChargePlusChargeDiscount = order.getServiceCharge()
                    .multiply(HUNDRED)
                    .divide(HUNDRED.subtract(currentDiscountPercent), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
            chargeDiscount = orderChargePlusChargeDiscount.subtract(order.getServiceCharge());
        }

        currentTotalPrice = order.getTotalSum();

        // Writing the field fires its document listener, and discountValueUpdated returns early
        // because cartStatus is ORDER.
        discountTextField.setText(currentDiscountPercent.toString());
        discountLabel.setText("Сумма скидки (" + currentDiscountPercent + "%):");
        // The shown discount includes the charge's share, so it matches the 105 the reserve view
        // showed for the same numbers.
        discountValueLabel.setText(order.getDiscount().add(chargeDiscount) + " " + Env.cartCurrency);
        commissionLabel.setText("Сумма сбора (" + chargePercent + "%):");
        commissionValueLabel.setText(order.getServiceCharge() + " " + Env.cartCurrency);
        priceLabel.setText(currentTotalPrice + " " + Env.cartCurrency);

        // The order counts its seats from a flat list, unlike the reserve's per-key seat map.
        amountTicketsLabel.setText(String.valueOf(order.getSeatList().size()));

        if (!selectedUnseats.isEmpty()) {
            selectedActionsSeatsPanels.refreshUnseats(selectedUnseats, order, currentDiscountPercent);
        }

        if (!selectedSeats.isEmpty()) {
            selectedActionsSeatsPanels.refreshSeats(selectedSeats, order, currentDiscountPercent);
        }
    }

    /**
     * Ends the waiting operation, then shows the error.
     */
    private void onFail(@NotNull String message, @NotNull NetException e) {
        onFail(message, e, true);
    }

    /**
     * stopWaiting=false is for callers that end the operation themselves after further steps.
     */
    private void onFail(@NotNull String message, @NotNull NetException e, boolean stopWaiting) {
        if (stopWaiting) countedWaitingDialog.operationEnd();
        GUICommons.showErrorDialog(PaymentDialog.this, message, e);
    }

    /**
     * The plain Exception variant, used for KKT errors that are not NetException.
     */
    private void onFail(@NotNull String message, @NotNull Exception e, boolean stopWaiting) {
        if (stopWaiting) countedWaitingDialog.operationEnd();
        GUICommons.showErrorDialog(PaymentDialog.this, message, e);
    }

    /**
     * Order mode makes the form read-only, enables cancel and shows the pay card. Reserve mode
     * reverses all three.
     */
    private void setOrderMode(boolean orderMode) {
        setEditable(!orderMode);
        cancelButton.setEnabled(orderMode);
        payCancelLayout.show(payCancelCardPanel, orderMode ? payButtonCard : createButtonCard);
    }

    /**
     * Seat removal and every buyer field, discount included, follow the same flag.
     */
    private void setEditable(boolean editable) {
        selectedActionsSeatsPanels.setSeatsRemovable(editable);
        usernameTextField.setEditable(editable);
        phoneTextField.setEditable(editable);
        emailTextField.setEditable(editable);
        commentTextArea.setEditable(editable);
        discountTextField.setEditable(editable);
    }

    /**
     * Unreserves one unseat on the server and reports the outcome through ido. Throws
     * IllegalStateException when no reserve is current.
     */
    private void unreserveUnseat(long unseatId, @NotNull IDo ido) {
        if (currentReserve == null)
            throw new IllegalStateException("null reserve");

        countedWaitingDialog.operationStarted();

        NetManager.unReserve(new ReservationListener() {
            @Override
            public void onReservation(@Nullable CassaReserve reserve) {
                setReserve(reserve);
                // ido.success updates the selection maps before invalidateView redraws from them.
                ido.success();
                invalidateView(reserve);

                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onReservationFailed(@NotNull NetException e) {
                // On failure the selection is left as it was. The cart is reloaded, and the reload
                // opens its own operation before this one ends.
                ido.fail();
                onFail("не удалось разбронировать место", e, false);
                updateCart();

                countedWaitingDialog.operationEnd();
            }
        }, Collections.singleton(unseatId), Env.serialNumberKKT);
        countedWaitingDialog.show();
    }

    /**
     * Sums the sizes of the reserve's seat lists. An empty seat map gives 0.
     */
    private int amount(@NotNull CassaReserve cart) {
        int total = 0;
        for (List<CassaSeatReserve> seatReserveList : cart.getSeatMap().values()) {
            total += seatReserveList.size();
        }

        return total;
    }

    /**
     * A null reserve stops the countdown. Otherwise the countdown restarts from the cart timeout
     * in seconds.
     */
    private void setReservationUtils(@Nullable CassaReserve reserve) {
        if (reserve == null) {
            reservationUtils.stop();
        } else {
            setReservationUtils(reserve.getCartTimeout().getSeconds());
        }
    }

    /**
     * The same as the reserve variant, but uses the order's timeout.
     */
    private void setReservationUtils(@Nullable CassaOrder order) {
        if (order == null) {
            reservationUtils.stop();
        } else {
            setReservationUtils(order.getOrderTimeout().getSeconds());
        }
    }

    private void setReservationUtils(long timeout) {
        reservationUtils.update(timeout);
    }

    // убираем незначащие нули дробной части
    private BigDecimal stripTrailingZerosUnnecessary(@NotNull BigDecimal value) {
        return Utils.stripTrailingZerosToPoint(value);
    }

    /**
     * A true flag prefixes "* " to the base text, and false restores the plain text.
     */
    private void markFullNameRequired(boolean required) {
        if (required) {
            label1.setText("* " + NAME_LABEL_TEXT);
        } else {
            label1.setText(NAME_LABEL_TEXT);
        }
    }

    private void markPhoneNumberRequired(boolean required) {
        if (required) {
            label2.setText("* " + PHONE_LABEL_TEXT);
        } else {
            label2.setText(PHONE_LABEL_TEXT);
        }
    }

    /**
     * True as soon as any event of any action requires a full name. An empty list gives false.
     */
    private boolean isFullNameRequired(List<CassaAction<CassaActionEvent>> actionList) {
        for (CassaAction<CassaActionEvent> action : actionList) {
            for (CassaActionEvent actionEvent : action.getActionEventList()) {
                if (actionEvent.isFullNameRequired()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True as soon as any event of any action requires a phone. An empty list gives false.
     */
    private boolean isPhoneNumberRequired(List<CassaAction<CassaActionEvent>> actionList) {
        for (CassaAction<CassaActionEvent> action : actionList) {
            for (CassaActionEvent actionEvent : action.getActionEventList()) {
                if (actionEvent.isPhoneRequired()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Both bounds are inclusive: 0 and 100 are allowed, while -1 and 100.01 are out of range and
     * discountValueUpdated turns them into 0.
     */
    private boolean isDiscountOutOfRange(@NotNull BigDecimal discountPercent) {
        return discountPercent.compareTo(BigDecimal.ZERO) < 0 || discountPercent.compareTo(maxDiscountPercent) > 0;
    }

}
