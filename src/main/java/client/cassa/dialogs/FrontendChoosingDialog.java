/*
 * Shows the cassa users the desk may work under, each rendered by its frontend's id and name, and
 * reports the outcome through an IDo callback. It calls success() after the choice is stored, and
 * fail() after Cancel or the window's close box. The dialog is hidden rather than disposed, so one
 * instance can be shown again and again, and each showing preselects Env.cassaUser. On OK the
 * order is: set Env.cassaUser, save it with Pref.setUser, hide, reset TicketPrinting, then call
 * success(). An error from the reset is shown to the user but does not stop success().
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.print.TicketPrinting;
import client.cassa.utils.GUICommons;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;
import client.cassa.utils.RendersUtils;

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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaUser;

/**
 * Picks the frontend (cassa user) the desk works under. OK makes the choice current (Env.cassaUser),
 * stores it (Pref.setUser, which also switches the per-user settings, so the printing settings are
 * reloaded) and calls success(); Cancel or closing the window calls fail() and changes nothing.
 */
public class FrontendChoosingDialog extends JDialog {

    /**
     * Gets success() after a stored choice and fail() after cancelling; an OK that is rejected for
     * lack of a selection calls neither.
     */
    @NotNull
    private final IDo ido;

    public FrontendChoosingDialog(Window owner, Dialog.ModalityType modalityType,
                                  @NotNull List<CassaUser> frontendUserList, @NotNull IDo ido) {
        super(owner, modalityType);
        this.ido = ido;
        initComponents();
        // Each item is drawn as "[" + frontend id + "] " + frontend name, so a frontend with id 5
        // appears as "[5] " followed by its name. The items themselves stay CassaUser objects,
        // which OK casts back.
        frontendComboBox.setRenderer(RendersUtils.create(
                user -> "[" + user.getFrontend().getId() + "] " + user.getFrontend().getName()));
        // Added in the given order; the first one becomes selected until setVisible picks
        // Env.cassaUser.
        for (CassaUser user : frontendUserList)
            frontendComboBox.addItem(user);
        // With JDialog's default HIDE_ON_CLOSE the window would just hide and fail() would never
        // run. Closing is instead routed through cancel() so the callback hears about it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    /**
     * Each showing starts from the frontend currently worked under, if it is in the list.
     */
    @Override
    public void setVisible(boolean b) {
        // JComboBox finds the match with CassaUser.equals; with no equal item, whatever was
        // selected before (the first user, or the last choice) stays selected.
        if (b && Env.cassaUser != null)
            frontendComboBox.setSelectedItem(Env.cassaUser);
        super.setVisible(b);
    }

    private void okButtonActionPerformed(ActionEvent e) {
        CassaUser user = (CassaUser) frontendComboBox.getSelectedItem();
        // The dialog stays open and neither callback runs, so the caller keeps waiting for a real
        // choice.
        if (user == null) {
            GUICommons.showMessageDialog(this, "Выберите интерфейс");
            return;
        }
        // Set before hiding, so the next setVisible(true) preselects this user.
        Env.cassaUser = user;
        Pref.setUser(user);
        // Hidden before the reset, so any error message from it appears over the owner window
        // rather than over this dialog.
        setVisible(false);
        try {
            // The printer, blank and save-to-file settings are kept per user.
            TicketPrinting.resetInstance();
        } catch (IllegalStateException ex) {
            // The new user is already stored at this point; the message only informs, and
            // success() still follows.
            GUICommons.showMessageDialog(getOwner(), ex.getMessage());
        }
        ido.success();
    }

    /**
     * Env.cassaUser and Pref are not touched, so the previous user stays in effect.
     */
    private void cancel() {
        setVisible(false);
        ido.fail();
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        frontendLabel = new JLabel();
        frontendComboBox = new JComboBox<>();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("Выбор интерфейса");
        setMinimumSize(new Dimension(360, 130));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Column 1 takes all extra width, so the combo box widens with the dialog and the
                // label does not.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};

                //---- frontendLabel ----
                frontendLabel.setText("Интерфейс");
                frontendLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(frontendLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- frontendComboBox ----
                frontendComboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(frontendComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                // The empty column 0 with weight 1.0 pushes the two buttons to the right; their
                // columns are at least 85 and 80 px wide.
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
                cancelButton.addActionListener(e -> cancel());
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // The dialog is sized before it is centred over the owner, so centring uses the final
        // size.
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel frontendLabel;
    private JComboBox<CassaUser> frontendComboBox;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
