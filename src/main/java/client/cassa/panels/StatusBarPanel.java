/*
 * The labels are set from two sides. The main window calls the setters and the ready methods,
 * while the network pool calls onState, onResult and onError for its commands. pendingCommands
 * rises on each STARTED state and falls on any other state, never below zero. onResult shows the
 * network as connected only when that count is zero, so while several commands are in flight the
 * label keeps saying that data is being exchanged. onError shows no connection at once, whatever
 * the count, and puts the failed command and its failure in the tooltip.
 */
package client.cassa.panels;

import client.net2.NetCommand;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.listener.TypedNetPoolListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import server.protocol2.Request;
import server.protocol2.Response;

/**
 * Status bar of the main window: the reload button, the network state, the user type and
 * authority name, and the readiness of the payment terminal and the KKT. As a pool listener it
 * hears every command; registered with EventMode.EDT_INVOKE_LATER, so it runs on the EDT.
 */
public class StatusBarPanel extends JPanel implements TypedNetPoolListener<Request, Response> {

    /**
     * Green marks ready and connected; NOT_READY_COLOR marks not ready and no connection.
     */
    private static final Color READY_COLOR = new Color(91, 156, 99);
    private static final Color NOT_READY_COLOR = new Color(185, 86, 19);

    /**
     * Commands sent and not yet answered.
     */
    private int pendingCommands;

    public StatusBarPanel() {
        super();
        initComponents();
    }

    /**
     * Each call adds one more listener; every added listener runs on each click.
     */
    public void addReloadButtonActionListener(@NotNull ActionListener listener) {
        reloadButton.addActionListener(listener);
    }

    public void setUserType(@NotNull String userType) {
        userTypeLabel.setText(userType);
    }

    public void setAuthorityName(@NotNull String authorityName) {
        authorityNameLabel.setText(authorityName);
        authorityNameLabel.setToolTipText(authorityName);
    }

    public void showPOSReady(boolean ready) {
        showReady(posLabel, "Терминал", ready);
    }

    public void showKKTReady(boolean ready) {
        showReady(kktLabel, "ККТ", ready);
    }

    /**
     * The device labels stay hidden until their device is checked: an autonomous device is never
     * checked.
     */
    private static void showReady(@NotNull JLabel label, @NotNull String device, boolean ready) {
        // For example, showKKTReady(false) gives "ККТ: не готов" in NOT_READY_COLOR.
        label.setText(device + (ready ? ": готов" : ": не готов"));
        label.setForeground(ready ? READY_COLOR : NOT_READY_COLOR);
        // This is the first point at which a device label appears.
        label.setVisible(true);
    }

    @Override
    public void onState(@NotNull NetCommand<Request, Response> netCommand, @NotNull NetEvent<Request, Response> event, @NotNull NetState state) {
        // For example, two commands start and the count becomes 2.
        if (state == NetState.STARTED) {
            pendingCommands++;
            netStateLabel.setText("Сеть: обмен данными...");
            netStateLabel.setForeground(Color.black);
        } else if (pendingCommands > 0) {
            pendingCommands--;
        }
    }

    /**
     * Any answer, a refusal included, means the server is reachable.
     */
    @Override
    public void onResult(@NotNull NetCommand<Request, Response> netCommand, @NotNull NetResultEvent<Request, Response> result) {
        // With the count still at 1, a result leaves the data-exchange text; only when the count
        // reaches 0 does the label return to connected.
        if (pendingCommands == 0) {
            netStateLabel.setText("Сеть: подключено");
            netStateLabel.setForeground(READY_COLOR);
        }
    }

    @Override
    public void onError(@NotNull NetCommand<Request, Response> netCommand, @NotNull NetErrorEvent<Request, Response> error) {
        netStateLabel.setText("Сеть: нет связи");
        netStateLabel.setForeground(NOT_READY_COLOR);
        // The tooltip gives the failing command and its failure, since the label itself only says
        // there is no link.
        netStateLabel.setToolTipText(netCommand.getCommand() + ": " + error.getFailure());
    }

    private void initComponents() {
        reloadButton = new JButton();
        netStateLabel = new JLabel();
        userTypeLabel = new JLabel();
        authorityNameLabel = new JLabel();
        posLabel = new JLabel();
        kktLabel = new JLabel();

        //======== this ========
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.lightGray));
        // Column 3, the authority name, has weight 1.0, so it absorbs or gives up spare width and
        // keeps the device labels in columns 4 and 5 at the right edge.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0, 0, 0, 0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

        //---- reloadButton ----
        reloadButton.setText("Обновить");
        reloadButton.setToolTipText("Загрузить состояние кассы с сервера заново");
        // A non-focusable button does not take keyboard focus away from the main window's fields
        // when it is clicked.
        reloadButton.setFocusable(false);
        reloadButton.setMargin(new Insets(0, 6, 0, 6));
        add(reloadButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
            new Insets(2, 5, 2, 10), 0, 0));

        //---- netStateLabel ----
        netStateLabel.setText("Сеть: подключено");
        netStateLabel.setForeground(READY_COLOR);
        // A fixed preferred width of 170 keeps the changing network text from shifting the labels
        // after it.
        netStateLabel.setPreferredSize(new Dimension(170, 16));
        add(netStateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 10), 0, 0));

        //---- userTypeLabel ----
        userTypeLabel.setFont(userTypeLabel.getFont().deriveFont(Font.BOLD));
        add(userTypeLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- authorityNameLabel ----
        // Width 0 lets a long name give way to the device labels; the full name is in the tooltip.
        authorityNameLabel.setPreferredSize(new Dimension(0, 16));
        add(authorityNameLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 10), 0, 0));

        //---- posLabel ----
        posLabel.setVisible(false);
        add(posLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 10), 0, 0));

        //---- kktLabel ----
        kktLabel.setVisible(false);
        add(kktLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));
    }

    private JButton reloadButton;
    private JLabel netStateLabel;
    private JLabel userTypeLabel;
    private JLabel authorityNameLabel;
    private JLabel posLabel;
    private JLabel kktLabel;
}
