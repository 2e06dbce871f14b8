/*
 * Offers every print service the system reports in a combo box, plus a check box for saving
 * tickets to a file; while the box is checked, the printer list is disabled. The dialog opens on
 * TicketPrinting's current printer and save-to-file flag. On OK it writes either save-to-file
 * alone, or the chosen printer with save-to-file cleared. Both buttons dispose it, so it is built
 * anew for each use, and Cancel writes nothing. BlankChoosingDialog opens only once this dialog
 * has stored a printer or save-to-file.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.print.TicketPrinting;
import client.cassa.utils.GUICommons;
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

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Chooses the printer for tickets among the installed print services, or "save to file" instead
 * of printing. OK stores the choice through TicketPrinting.
 */
public class PrinterChoosingDialog extends JDialog {

    public PrinterChoosingDialog(Window owner, Dialog.ModalityType modalityType) {
        super(owner, modalityType);
        initComponents();
        // Each item is shown by PrintService::getName; the items stay PrintService objects, which
        // OK casts back.
        printerComboBox.setRenderer(RendersUtils.create(PrintService::getName, "не выбран"));
        PrintService current = TicketPrinting.getPrinter();
        // A null flavor and null attributes ask for every installed service, with no filtering.
        for (PrintService printer : PrintServiceLookup.lookupPrintServices(null, null)) {
            // The first service added becomes selected by default. With no current printer or no
            // match, the first installed one is preselected; with none installed, the selection
            // stays empty.
            printerComboBox.addItem(printer);
            // Compared by name rather than by object, so a stored service matches the freshly
            // looked-up service of the same name.
            if (current != null && printer.getName().equals(current.getName()))
                printerComboBox.setSelectedItem(printer);
        }
        saveToFileCheckBox.setSelected(TicketPrinting.isSaveToFile());
        // The enabled state is set here once because the listener below is added after setSelected
        // and so never sees the initial value.
        printerComboBox.setEnabled(!saveToFileCheckBox.isSelected());
        // Keeps the printer list disabled exactly while save-to-file is checked.
        saveToFileCheckBox.addItemListener(e -> printerComboBox.setEnabled(!saveToFileCheckBox.isSelected()));
    }

    /**
     * With "save to file" the printer is kept as it was; otherwise a printer is required.
     */
    private void okButtonActionPerformed(ActionEvent e) {
        if (saveToFileCheckBox.isSelected()) {
            // Only the flag changes on this path.
            TicketPrinting.setSaveToFile(true);
        } else {
            PrintService printer = (PrintService) printerComboBox.getSelectedItem();
            // The selection is empty when no print service is installed; the dialog stays open
            // until the user picks save-to-file or cancels.
            if (printer == null) {
                GUICommons.showMessageDialog(this, "Выберите принтер или сохранение в файл");
                return;
            }
            TicketPrinting.setPrinter(printer);
            TicketPrinting.setSaveToFile(false);
        }
        dispose();
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        printerLabel = new JLabel();
        printerComboBox = new JComboBox<>();
        saveToFileCheckBox = new JCheckBox();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("Принтеры");
        setMinimumSize(new Dimension(380, 160));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Column 1 takes all extra width, so the printer list widens with the dialog.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};

                //---- printerLabel ----
                printerLabel.setText("Принтер");
                printerLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(printerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));

                //---- printerComboBox ----
                printerComboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
                contentPanel.add(printerComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0), 0, 0));

                //---- saveToFileCheckBox ----
                saveToFileCheckBox.setText("Сохранять билеты в файл");
                saveToFileCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
                // The check box spans both columns (gridwidth 2) on the row below the printer
                // list.
                contentPanel.add(saveToFileCheckBox, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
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
                cancelButton.setText("Отмена");
                // Cancel disposes without writing, so the printer and the flag in TicketPrinting
                // stay as they were.
                cancelButton.addActionListener(e -> dispose());
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        pack();
        // The dialog is centred over the owner after pack has given it its final size.
        setLocationRelativeTo(getOwner());
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel printerLabel;
    private JComboBox<PrintService> printerComboBox;
    private JCheckBox saveToFileCheckBox;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
