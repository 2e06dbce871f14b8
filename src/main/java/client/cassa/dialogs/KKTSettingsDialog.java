/*
 * Edits the KKT settings stored in Pref. A pair of radio buttons chooses autonomous or connected
 * mode, and four fields (COM port, department, cashier and administrator passwords) are enabled
 * only in connected mode. Each setVisible call, showing or hiding, reloads the mode and fields
 * from Pref, so the reused dialog opens on the saved state. On OK the input is checked first. Only
 * when every check passes are the values written to Pref and FiscalRegShtrihM; then the mode is
 * saved, the dialog hidden and CheckKKTListener.checkKKT() called. In autonomous mode only the
 * mode is written, and the stored register values are left as they were.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.listeners.CheckKKTListener;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.utils.GUICommons;
import client.cassa.utils.Pref;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.Nullable;

/**
 * Lets the user pick the KKT mode and, for a connected KKT, its COM port, department and the
 * cashier and administrator passwords. OK saves them to Pref, hands them to the fiscal register
 * and asks the listener to check the KKT again.
 */
public class KKTSettingsDialog extends JDialog {

    /**
     * Makes the two radio buttons mutually exclusive, and lets setVisible clear both when no mode
     * is saved.
     */
    private final ButtonGroup radioGroup;
    /**
     * Asked to check the KKT after OK has saved new settings; Cancel never calls it.
     */
    private final CheckKKTListener checkListener;
    /**
     * Holds three states: null while no mode is chosen, true for connected and false for
     * autonomous. OK refuses to save while it is null.
     */
    private Boolean connectedKKT;

    public KKTSettingsDialog(Window owner, Dialog.ModalityType modalityType, CheckKKTListener checkListener) {
        super(owner, modalityType);
        this.checkListener = checkListener;
        initComponents();

        // Built after initComponents because the buttons it groups are created there. Their item
        // listeners are already attached and fire as the group changes selection.
        radioGroup = new ButtonGroup();
        radioGroup.add(radioAutonomicKKT);
        radioGroup.add(radioConnectedKKT);
    }

    private void radioAutonomicKKTItemStateChanged(ItemEvent e) {
        // Only SELECTED events count. Switching buttons also sends DESELECTED to the other one,
        // and that event must not flip the mode back.
        if (e.getStateChange() == ItemEvent.SELECTED)
            setConnectedKKT(false);
    }

    private void radioConnectedKKTItemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
            setConnectedKKT(true);
    }

    /**
     * The register parameters are editable only for a connected KKT.
     */
    private void setConnectedKKT(@Nullable Boolean connectedKKT) {
        this.connectedKKT = connectedKKT;
        // A null mode counts as not connected, so before any mode is saved all four fields are
        // disabled.
        boolean enabled = connectedKKT != null && connectedKKT;
        comPortTextField.setEnabled(enabled);
        departmentTextField.setEnabled(enabled);
        passwordCashierField.setEnabled(enabled);
        passwordAdminField.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean b) {
        // Each call reloads the saved values, so unsaved edits never survive Cancel.
        setConnectedKKT(Pref.getConnectedKKT());
        // clearSelection sends only DESELECTED events, which the listeners ignore, so connectedKKT
        // stays null as just set. setSelected fires SELECTED, which calls setConnectedKKT again
        // with the same value and changes nothing.
        if (connectedKKT == null)
            radioGroup.clearSelection();
        else
            radioGroup.setSelected(connectedKKT ? radioConnectedKKT.getModel() : radioAutonomicKKT.getModel(), true);
        // toText turns a missing Pref value into an empty field instead of the text "null"; a
        // saved COM port 3 shows as "3".
        comPortTextField.setText(toText(Pref.getKKTComPort()));
        departmentTextField.setText(toText(Pref.getKKTDepartment()));
        passwordCashierField.setText(toText(Pref.getKKTPasswordCashier()));
        passwordAdminField.setText(toText(Pref.getKKTPasswordAdmin()));

        // The fields are refreshed before super.setVisible, so the dialog never appears with stale
        // values.
        super.setVisible(b);
    }

    private static String toText(@Nullable Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * A positive whole number, or null with a message naming the field.
     */
    @Nullable
    private Integer readPositive(JTextField field, String name) {
        try {
            // The trim allows surrounding spaces, so " 3 " gives 3. "0", "-1", "abc", an empty
            // field and a number beyond int range all fall through to the message below.
            int value = Integer.parseInt(field.getText().trim());
            if (value > 0)
                return value;
        } catch (NumberFormatException ignored) {
        }
        // The message names the field, because two fields go through this check.
        GUICommons.showMessageDialog(this, "Поле \"" + name + "\": введите целое положительное число");
        // Callers return on null, leaving the dialog open with nothing saved.
        return null;
    }

    private void okButtonActionPerformed(ActionEvent e) {
        // No radio button is selected, which is the state when Pref holds no mode yet.
        if (connectedKKT == null) {
            GUICommons.showMessageDialog(this, "Выберите тип ККТ");
            return;
        }
        // Every check runs before the first write, so a rejected field leaves Pref and
        // FiscalRegShtrihM unchanged. The COM port is checked before the department, so only the
        // first bad field is reported.
        if (connectedKKT) {
            Integer comPort = readPositive(comPortTextField, "COM-порт");
            if (comPort == null) return;
            Integer department = readPositive(departmentTextField, "Отдел");
            if (department == null) return;
            // The trimmed copies are what gets stored, so leading or trailing spaces are not saved
            // with the passwords.
            String passwordCashier = new String(passwordCashierField.getPassword()).trim();
            String passwordAdmin = new String(passwordAdminField.getPassword()).trim();
            // A password field that holds only spaces is empty after the trim and is rejected.
            if (passwordCashier.isEmpty() || passwordAdmin.isEmpty()) {
                GUICommons.showMessageDialog(this, "Введите пароли кассира и администратора");
                return;
            }
            // The same four values go to Pref and to FiscalRegShtrihM; in autonomous mode this
            // block is skipped and neither is touched.
            Pref.setKKTComPort(comPort);
            Pref.setKKTDepartment(department);
            Pref.setKKTPasswordCashier(passwordCashier);
            Pref.setKKTPasswordAdmin(passwordAdmin);
            FiscalRegShtrihM.setComPort(comPort);
            FiscalRegShtrihM.setDepartment(department);
            FiscalRegShtrihM.setPasswordCashier(passwordCashier);
            FiscalRegShtrihM.setPasswordAdmin(passwordAdmin);
        }
        // This must come before setVisible(false). The override reloads connectedKKT from Pref, so
        // hiding first would overwrite the new choice, and the old mode would be saved back here.
        Pref.setConnectedKKT(connectedKKT);
        setVisible(false);
        // Runs only after every value is saved and the dialog is hidden.
        checkListener.checkKKT();
    }

    private void cancelButtonActionPerformed(ActionEvent e) {
        // Nothing is written and checkKKT is not called.
        setVisible(false);
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        radioAutonomicKKT = new JRadioButton();
        radioConnectedKKT = new JRadioButton();
        comPortLabel = new JLabel();
        comPortTextField = new JTextField();
        departmentLabel = new JLabel();
        departmentTextField = new JTextField();
        passwordCashierLabel = new JLabel();
        passwordCashierField = new JPasswordField();
        passwordAdminLabel = new JLabel();
        passwordAdminField = new JPasswordField();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("ККТ");
        setMinimumSize(new Dimension(330, 290));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Column 1 is at least 120 px wide and takes all extra width, so the input fields
                // stretch with the dialog.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 120, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};

                //---- radioAutonomicKKT ----
                radioAutonomicKKT.setText("Автономная");
                radioAutonomicKKT.setFont(new Font("Tahoma", Font.PLAIN, 14));
                radioAutonomicKKT.setToolTipText("Кассир сам печатает чеки на ККТ");
                radioAutonomicKKT.addItemListener(e -> radioAutonomicKKTItemStateChanged(e));
                // Each radio button spans both columns (gridwidth 2) on its own row, above the
                // input rows.
                contentPanel.add(radioAutonomicKKT, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- radioConnectedKKT ----
                radioConnectedKKT.setText("Подключенная");
                radioConnectedKKT.setFont(new Font("Tahoma", Font.PLAIN, 14));
                radioConnectedKKT.setToolTipText("Касса сама печатает чеки на ККТ");
                radioConnectedKKT.addItemListener(e -> radioConnectedKKTItemStateChanged(e));
                contentPanel.add(radioConnectedKKT, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 10, 0), 0, 0));

                comPortLabel.setText("COM-порт");
                // The input rows start at row 2, below the two radio rows, and run to row 5.
                addRow(comPortLabel, comPortTextField, 2);
                departmentLabel.setText("Отдел");
                addRow(departmentLabel, departmentTextField, 3);
                passwordCashierLabel.setText("Пароль кассира");
                addRow(passwordCashierLabel, passwordCashierField, 4);
                passwordAdminLabel.setText("Пароль администратора");
                addRow(passwordAdminLabel, passwordAdminField, 5);
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                buttonBar.setLayout(new GridBagLayout());
                ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
                ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

                //---- okButton ----
                okButton.setText("OK");
                okButton.addActionListener(e -> okButtonActionPerformed(e));
                buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- cancelButton ----
                cancelButton.setText("Отмена");
                cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // The dialog is sized to its contents before it is centred over the owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Puts the label in column 0 and the field in column 1 of the given row, both in Tahoma 14
     * with 5 px below. JPasswordField is a JTextField, so the password rows use this too.
     */
    private void addRow(JLabel label, JTextField field, int row) {
        label.setFont(new Font("Tahoma", Font.PLAIN, 14));
        contentPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));
        field.setFont(new Font("Tahoma", Font.PLAIN, 14));
        contentPanel.add(field, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JRadioButton radioAutonomicKKT;
    private JRadioButton radioConnectedKKT;
    private JLabel comPortLabel;
    private JTextField comPortTextField;
    private JLabel departmentLabel;
    private JTextField departmentTextField;
    private JLabel passwordCashierLabel;
    private JPasswordField passwordCashierField;
    private JLabel passwordAdminLabel;
    private JPasswordField passwordAdminField;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
