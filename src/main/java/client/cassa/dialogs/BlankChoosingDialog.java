/*
 * Lists the ticket blanks in a combo box, with NO_BLANK first and then the server's templates in
 * sorted order. It preselects the blank that TicketPrinting currently holds and, on OK, writes the
 * selection back with TicketPrinting.setThermoTemplateName. The constructor refuses to build
 * anything until a printer or saving to file has been chosen, so PrinterChoosingDialog has to have
 * stored one of them first. Each dialog is used once: OK and Cancel both dispose it, and Cancel
 * writes nothing.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.print.TicketPrinting;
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
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Chooses the ticket blank: plain A4 sheet (TicketPrinting.NO_BLANK) or one of the server's
 * thermo templates (Env.templateSet). OK stores it through TicketPrinting.
 */
public class BlankChoosingDialog extends JDialog {

    /**
     * @throws IllegalStateException when neither a printer nor saving to file is chosen yet
     */
    public BlankChoosingDialog(Window owner, Dialog.ModalityType modalityType) {
        super(owner, modalityType);
        // The check runs before initComponents, so a refused dialog never builds its components
        // and the caller gets the exception straight from the constructor.
        if (TicketPrinting.getPrinter() == null && !TicketPrinting.isSaveToFile())
            throw new IllegalStateException("не выбран принтер");
        initComponents();
        // It is added first into the empty model, so it becomes the default selection whenever the
        // stored blank is missing or is not in the list.
        blankComboBox.addItem(TicketPrinting.NO_BLANK);
        // The TreeSet copy sorts the template names in natural String order and drops duplicates;
        // Env.templateSet itself is only read.
        for (String template : new TreeSet<>(Env.templateSet))
            blankComboBox.addItem(template);
        String current = TicketPrinting.getThermoTemplateNameOrA4Key();
        // On a non-editable combo box, setSelectedItem ignores a value that is not in the list. A
        // stored template the server no longer sends therefore leaves NO_BLANK selected.
        if (current != null)
            blankComboBox.setSelectedItem(current);
    }

    private void okButtonActionPerformed(ActionEvent e) {
        String blank = (String) blankComboBox.getSelectedItem();
        // Guards an empty selection; the dialog stays open so the user can pick again.
        if (blank == null) {
            GUICommons.showMessageDialog(this, "Выберите шаблон");
            return;
        }
        // NO_BLANK goes through the same setter as a template name, so the A4 choice and a
        // template are stored the same way.
        TicketPrinting.setThermoTemplateName(blank);
        dispose();
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        blankLabel = new JLabel();
        blankComboBox = new JComboBox<>();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("Шаблоны");
        setMinimumSize(new Dimension(340, 130));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Column 1 gets all extra width (weight 1.0), so the combo box stretches with the
                // dialog while the label keeps its preferred width.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};

                //---- blankLabel ----
                blankLabel.setText("Шаблон билета");
                blankLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(blankLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- blankComboBox ----
                blankComboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(blankComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                // Column 0 has weight 1.0 and no component, so it takes the spare width and pushes
                // OK (at least 85 px) and Cancel (at least 80 px) to the right edge.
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
                // Cancel only disposes, so the blank stored in TicketPrinting stays as it was.
                cancelButton.addActionListener(e -> dispose());
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // pack comes before setLocationRelativeTo so the dialog is centred at its final size;
        // centring first would place a window that has not been sized yet.
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel blankLabel;
    private JComboBox<String> blankComboBox;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
