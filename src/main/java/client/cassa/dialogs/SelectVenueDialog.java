/*
 * The dialog is built once and reused. Each showDialog call sets the action's name, refills the
 * combo box, packs, centres on the owner and shows the dialog; with a modal type, that call blocks
 * until OK or Cancel hides it. OK reads the selection, hides the dialog and only then calls the
 * listener, so the listener runs after the dialog has closed. A null selection, as with an action
 * whose venue map is empty, reports nothing. Cancel never calls the listener.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.listeners.VenueChangeListener;
import client.cassa.utils.ClearUtils;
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

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaVenue;

/**
 * Asks which venue to work with when an action plays in several. OK reports the chosen venue to
 * the listener; Cancel leaves the venue as it is.
 */
public class SelectVenueDialog extends JDialog {

    /**
     * The one callback, fixed at construction; it only ever receives a non-null venue.
     */
    @NotNull
    private final VenueChangeListener venueChangeListener;

    public SelectVenueDialog(Window owner, Dialog.ModalityType modalityType, @NotNull VenueChangeListener venueChangeListener) {
        super(owner, modalityType);
        this.venueChangeListener = venueChangeListener;
        initComponents();
        // The renderer is set after initComponents because the combo box is created there; a venue
        // with id 12 and name Hall is shown as "[12] Hall".
        venueComboBox.setRenderer(RendersUtils.create(venue -> "[" + venue.getId() + "] " + venue.getName()));
    }

    /**
     * Fills the list with the action's venues, first one selected, and shows the dialog.
     */
    public void showDialog(@NotNull CassaActionActual action) {
        actionLabel.setText(action.getName());
        // Without this, the previous action's venues would stay in the list and the new ones would
        // be appended after them.
        ClearUtils.removeItemsSiliently(venueComboBox);
        // The list follows the iteration order of whatever map getVenueMap returns.
        for (CassaVenue venue : action.getVenueMap().values())
            venueComboBox.addItem(venue);
        // Packing again lets the dialog fit this action's name and venue names, never smaller than
        // the minimum size set in initComponents.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void okButtonActionPerformed(ActionEvent e) {
        // The cast is needed because getSelectedItem returns Object; the value is read before
        // hiding so it reflects what the cashier chose.
        CassaVenue venue = (CassaVenue) venueComboBox.getSelectedItem();
        setVisible(false);
        // The selection is null only when the list is empty.
        if (venue != null)
            venueChangeListener.onChange(venue);
    }

    private void cancelButtonActionPerformed(ActionEvent e) {
        // The listener is not called, and the items stay in the box until the next showDialog
        // replaces them.
        setVisible(false);
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        actionLabel = new JLabel();
        venueLabel = new JLabel();
        venueComboBox = new JComboBox<>();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("Выбор площадки");
        setMinimumSize(new Dimension(360, 160));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Column 1, the combo box, takes all spare width; the trailing 1.0E-4 entries are
                // an empty column and row.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).rowHeights = new int[] {0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
                ((GridBagLayout)contentPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

                //---- actionLabel ----
                actionLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
                // The action name spans both columns above the label and the combo box.
                contentPanel.add(actionLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 10, 0), 0, 0));

                //---- venueLabel ----
                venueLabel.setText("Площадка");
                venueLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(venueLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- venueComboBox ----
                venueComboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(venueComboBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                // Column 0 has weight 1.0, so it takes the spare width and pushes the buttons to
                // the right; 85 and 80 are their minimum column widths.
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
        // This first pack gives the dialog a size before any showDialog call, which packs again.
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel actionLabel;
    private JLabel venueLabel;
    private JComboBox<CassaVenue> venueComboBox;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
