/*
 * Lets the user set whether the payment terminal is autonomous or connected and stores the answer
 * through Pref. Each showing loads the stored value into connectedTerminal and selects the
 * matching radio button. Radio selection events keep that field up to date. OK saves the field and
 * calls the CheckTerminalListener only when a type is selected; Cancel just hides, so the next
 * showing reloads the stored value.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.listeners.CheckTerminalListener;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class TerminalSettingsDialog extends JDialog {

    private final ButtonGroup radioGroup;
    private final CheckTerminalListener checkListener;
    /**
     * Three states: null means no type is selected yet, true means connected and false means
     * autonomous.
     */
    private Boolean connectedTerminal;

    public TerminalSettingsDialog(Window owner, Dialog.ModalityType applicationModal, CheckTerminalListener checkListener) {
        super(owner, applicationModal);
        this.checkListener = checkListener;
        initComponents();

        // The group is built after initComponents because the radio buttons are created there; it
        // makes the two buttons mutually exclusive.
        radioGroup = new ButtonGroup();
        radioGroup.add(radioAutonomicTerminal);
        radioGroup.add(radioConnectedTerminal);
    }

    private void radioAutonomicTerminalItemStateChanged(ItemEvent e) {
        // Only SELECTED events are handled; a DESELECTED event always comes with the other
        // button's SELECTED, which sets the field.
        if (e.getStateChange() == ItemEvent.SELECTED)
            connectedTerminal = false;
    }

    private void radioConnectedTerminalItemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
            connectedTerminal = true;
    }

    /**
     * Reloads the stored preference on every call, hiding included, so an unsaved radio change is
     * dropped. Selecting a button through the group fires its item listener, which sets the field
     * to the same value again.
     */
    @Override
    public void setVisible(boolean b) {
        connectedTerminal = Pref.getConnectedTerminal();

        // With no stored value neither button is selected, and OK will ask for a choice until one
        // is made.
        if (connectedTerminal == null)
            radioGroup.clearSelection();
        else
            radioGroup.setSelected(connectedTerminal ? radioConnectedTerminal.getModel() : radioAutonomicTerminal.getModel(), true);

        super.setVisible(b);
    }

    private void okButtonActionPerformed(ActionEvent e) {
        // The preference is written before the listener is notified, so a listener that reads Pref
        // sees the new choice. With nothing selected, a message is shown and the dialog stays
        // open.
        if (connectedTerminal != null) {
            Pref.setConnectedTerminal(connectedTerminal);
            checkListener.checkTerminal();
            setVisible(false);
        } else {
            GUICommons.showMessageDialog(this, "Выберите тип терминала");
        }
    }

    /**
     * Saves nothing; the next showing discards the radio state from this one.
     */
    private void cancelButtonActionPerformed(ActionEvent e) {
        setVisible(false);
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        radioAutonomicTerminal = new JRadioButton();
        radioConnectedTerminal = new JRadioButton();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("\u0422\u0435\u0440\u043c\u0438\u043d\u0430\u043b");
        // This replaces whatever modality type the constructor received with the default modal
        // type.
        setModal(true);
        setMinimumSize(new Dimension(215, 164));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setPreferredSize(new Dimension(215, 103));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setPreferredSize(new Dimension(215, 104));
                contentPanel.setMaximumSize(new Dimension(215, 164));
                contentPanel.setLayout(new GridBagLayout());

                //---- radioAutonomicTerminal ----
                radioAutonomicTerminal.setText("\u0410\u0432\u0442\u043e\u043d\u043e\u043c\u043d\u044b\u0439");
                radioAutonomicTerminal.setFont(new Font("Tahoma", Font.PLAIN, 14));
                radioAutonomicTerminal.setToolTipText("\u041a\u0430\u0441\u0441\u0438\u0440 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u0443\u0435\u0442 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0441\u0442\u044c \u043f\u043b\u0430\u0442\u0435\u0436\u0430");
                radioAutonomicTerminal.addItemListener(e -> radioAutonomicTerminalItemStateChanged(e));
                contentPanel.add(radioAutonomicTerminal, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- radioConnectedTerminal ----
                radioConnectedTerminal.setText("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043d\u044b\u0439");
                radioConnectedTerminal.setFont(new Font("Tahoma", Font.PLAIN, 14));
                radioConnectedTerminal.setToolTipText("\u041a\u0430\u0441\u0441\u0430 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u0443\u0435\u0442 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0441\u0442\u044c \u043f\u043b\u0430\u0442\u0435\u0436\u0430");
                radioConnectedTerminal.addItemListener(e -> radioConnectedTerminalItemStateChanged(e));
                contentPanel.add(radioConnectedTerminal, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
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
                cancelButton.setText("\u041e\u0442\u043c\u0435\u043d\u0430");
                cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JRadioButton radioAutonomicTerminal;
    private JRadioButton radioConnectedTerminal;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
