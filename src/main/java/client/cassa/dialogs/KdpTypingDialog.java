/*
 * Reads one KDP number for the KdpListener. The OK button and Enter in the text field run the same
 * check. A valid number goes to onKdpSet and the dialog disposes itself; an invalid one shows a
 * message and leaves the dialog open for another try. Cancel and the close box both dispose the
 * dialog without calling the listener, so the listener hears only about a number that passed the
 * check.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.listeners.KdpListener;
import client.cassa.utils.GUICommons;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the KDP number of a KDP action. OK hands the number to the listener; Cancel or closing
 * the window hands nothing, so the caller's value stays unset. Application-modal: setVisible(true)
 * returns only after the dialog is closed. Made anew for each action, so closing disposes it.
 */
public class KdpTypingDialog extends JDialog {

    /**
     * Receives the number once it passes the check; it is never called on Cancel or on close.
     */
    @NotNull
    private final KdpListener kdpListener;

    public KdpTypingDialog(Window owner, @NotNull KdpListener kdpListener) {
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        this.kdpListener = kdpListener;
        initComponents();
        // With DISPOSE_ON_CLOSE, the close box ends the dialog the same way Cancel does.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Only a whole non-negative number is accepted; anything else keeps the dialog open.
     */
    private void okButtonActionPerformed(ActionEvent e) {
        // The trim lets surrounding spaces pass, so " 12 " is read as 12.
        String text = kdpTextField.getText().trim();
        Integer kdp;
        try {
            // Integer.valueOf throws NumberFormatException for empty text, letters and numbers
            // outside the int range. Each of these becomes null here.
            kdp = Integer.valueOf(text);
        } catch (NumberFormatException ex) {
            kdp = null;
        }
        // Worked cases: 12 and 0 are accepted, "-3" parses but is rejected as negative, and "" or
        // "abc" fail to parse and are rejected.
        if (kdp == null || kdp < 0) {
            GUICommons.showMessageDialog(this, "Введите КДП: целое число");
            return;
        }
        // The listener is called before dispose, while the modal dialog is still up, so
        // setVisible(true) returns only after the value has been handed over.
        kdpListener.onKdpSet(kdp);
        dispose();
    }

    private void cancelButtonActionPerformed(ActionEvent e) {
        // Closes without a value; the listener is not told.
        dispose();
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        kdpLabel = new JLabel();
        kdpTextField = new JTextField();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("КДП");
        setMinimumSize(new Dimension(300, 140));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Column 1 takes all extra width, so the text field widens with the dialog.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};

                //---- kdpLabel ----
                kdpLabel.setText("Введите КДП");
                kdpLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(kdpLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- kdpTextField ----
                kdpTextField.setFont(new Font("Tahoma", Font.PLAIN, 14));
                // Enter acts as OK.
                kdpTextField.addActionListener(e -> okButtonActionPerformed(e));
                contentPanel.add(kdpTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                // The empty column 0 with weight 1.0 pushes OK (at least 85 px) and Cancel (at
                // least 80 px) to the right.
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
        pack();
        // Centring follows pack, so it uses the dialog's final size.
        setLocationRelativeTo(getOwner());
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel kdpLabel;
    private JTextField kdpTextField;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
