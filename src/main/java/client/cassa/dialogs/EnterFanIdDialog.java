/*
 * Asks for a Fan ID for one seat through a single dialog instance kept in a static field and
 * reused on every call. showEnterDialog fills the seat, optional tariff and price labels and the
 * initial text, then opens the dialog. Because the dialog is application-modal, that call blocks
 * until OK, Enter or the window close hides it. The caller then reads the trimmed entry with
 * getFanId, so the two calls must run in that order on the shared instance.
 */
package client.cassa.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnterFanIdDialog extends JDialog {
    /**
     * Created lazily by the first showEnterDialog call and never cleared, so components and layout
     * persist between shows.
     */
    private static @Nullable EnterFanIdDialog enterFanIdDialog;
    /**
     * Built once with the instance; later shows only add it to or remove it from seatTariffPanel.
     */
    private @NotNull JLabel seatTariffLabel = new JLabel();
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel seatTariffPanel;
    private JLabel seatLabel;
    private JLabel priceLabel;
    private JLabel fanIdLabel;
    private JTextField fanIdTextField;
    private JPanel buttonBar;
    private JButton okButton;

    public EnterFanIdDialog() {
        // The owner is JOptionPane's shared root frame, and APPLICATION_MODAL blocks input to the
        // application's other windows while the dialog is shown.
        super(JOptionPane.getRootFrame(), Dialog.ModalityType.APPLICATION_MODAL);
        initComponents();
    }

    public static void showEnterDialog(@NotNull String seatLabelText, @Nullable String tariffLabelText,
                                       @NotNull String priceLabelText, @Nullable String initialValue) {
        if (enterFanIdDialog == null) {
            enterFanIdDialog = new EnterFanIdDialog();
        }
        if (tariffLabelText != null) {
            // The tariff label copies seatLabel's font and preferred height but gets a preferred
            // width of zero, so long tariff text does not widen the panel's preferred size. Adding
            // it again while it is already in the panel moves it instead of duplicating it, so it
            // appears once, after seatLabel.
            enterFanIdDialog.seatTariffLabel.setFont(enterFanIdDialog.seatLabel.getFont());
            var seatTariffSize = enterFanIdDialog.seatLabel.getPreferredSize();
            seatTariffSize.width = 0;
            enterFanIdDialog.seatTariffLabel.setPreferredSize(seatTariffSize);
            enterFanIdDialog.seatTariffLabel.setText(tariffLabelText);
            enterFanIdDialog.seatTariffPanel.add(enterFanIdDialog.seatTariffLabel);
            enterFanIdDialog.seatTariffPanel.invalidate();
        } else {
            // Убираем тариф, оставшийся от предыдущего показа
            enterFanIdDialog.seatTariffPanel.remove(enterFanIdDialog.seatTariffLabel);
            enterFanIdDialog.seatTariffPanel.invalidate();
        }

        enterFanIdDialog.seatLabel.setText(seatLabelText);
        enterFanIdDialog.priceLabel.setText(priceLabelText);
        // A null initial value clears the field, so text typed during an earlier show does not
        // carry over.
        enterFanIdDialog.fanIdTextField.setText(initialValue == null ? "" : initialValue);
        enterFanIdDialog.fanIdTextField.requestFocus();
        // Blocks here until the dialog is hidden; the field keeps its text for getFanId.
        enterFanIdDialog.setVisible(true);
    }

    public static @NotNull String getFanId() {
        // Returns an empty string before the first show, and otherwise the field text with
        // surrounding whitespace removed, so "  123 " becomes "123".
        if (enterFanIdDialog == null) {
            return "";
        }
        return enterFanIdDialog.fanIdTextField.getText().trim();
    }

    private void okButtonActionPerformed(ActionEvent e) {
        // Hiding the dialog releases the blocked showEnterDialog call; the entry is not validated
        // here.
        setVisible(false);
    }

    private void fanIdTextFieldKeyPressed(KeyEvent e) {
        // Pressing Enter in the field acts the same as OK, and other keys are ignored.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            setVisible(false);
        }
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        seatTariffPanel = new JPanel();
        seatLabel = new JLabel();
        priceLabel = new JLabel();
        fanIdLabel = new JLabel();
        fanIdTextField = new JTextField();
        buttonBar = new JPanel();
        okButton = new JButton();

        //======== this ========
        setTitle("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 Fan ID");
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.setLayout(new BorderLayout());

        //======== contentPanel ========
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // The layout has three columns plus a near-zero weight filler, and column 1 takes all
        // extra width. Row 0 holds the seat and tariff panel across columns 0 and 1 with the price
        // in column 2. Row 1 holds the Fan ID label in column 0 and the field across columns 1 and
        // 2.
        contentPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) contentPanel.getLayout()).columnWidths = new int[]{0, 0, 0, 0};
        ((GridBagLayout) contentPanel.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) contentPanel.getLayout()).columnWeights = new double[]{0.0, 1.0, 0.0, 1.0E-4};
        ((GridBagLayout) contentPanel.getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0E-4};

        //======== seatTariffPanel ========
        seatTariffPanel.setBackground(UIManager.getColor("Button.background"));
        seatTariffPanel.setPreferredSize(null);
        seatTariffPanel.setMinimumSize(new Dimension(0, 26));
        seatTariffPanel.setMaximumSize(new Dimension(0, 62));
        seatTariffPanel.setFont(new Font("Tahoma", Font.PLAIN, 16));
        // Stacks seatLabel and the optional tariff label vertically.
        seatTariffPanel.setLayout(new VerticalLayout());

        //---- seatLabel ----
        seatLabel.setText("text");
        seatLabel.setFont(new Font("Tahoma", Font.PLAIN, 18));
        seatLabel.setMinimumSize(new Dimension(0, 16));
        seatLabel.setMaximumSize(new Dimension(0, 46));
        seatLabel.setBackground(UIManager.getColor("Button.background"));
        seatLabel.setOpaque(true);
        seatLabel.setPreferredSize(null);
        seatLabel.setIconTextGap(0);
        seatLabel.setBorder(null);
        seatTariffPanel.add(seatLabel);

        contentPanel.add(seatTariffPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- priceLabel ----
        priceLabel.setText("100 \u0440\u0443\u0431.");
        priceLabel.setPreferredSize(null);
        priceLabel.setMinimumSize(new Dimension(41, 16));
        priceLabel.setMaximumSize(new Dimension(410000, 46));
        priceLabel.setFont(new Font("Tahoma", Font.PLAIN, 18));
        priceLabel.setBackground(Color.white);
        contentPanel.add(priceLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        //---- fanIdLabel ----
        fanIdLabel.setText("Fan ID");
        fanIdLabel.setBackground(Color.white);
        fanIdLabel.setFont(new Font("Tahoma", Font.PLAIN, 18));
        contentPanel.add(fanIdLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

        //---- fanIdTextField ----
        fanIdTextField.setFont(new Font("Tahoma", Font.PLAIN, 18));
        // The same minimum and preferred size of 350 by 28 keeps the field from shrinking below
        // that when the dialog is packed.
        fanIdTextField.setMinimumSize(new Dimension(350, 28));
        fanIdTextField.setPreferredSize(new Dimension(350, 28));
        fanIdTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                fanIdTextFieldKeyPressed(e);
            }
        });
        contentPanel.add(fanIdTextField, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        dialogPane.add(contentPanel, BorderLayout.CENTER);

        //======== buttonBar ========
        buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
        // Column 0 has weight 1.0 and absorbs spare width, pushing the OK button in column 1, at
        // least 80 pixels wide, to the right edge.
        buttonBar.setLayout(new GridBagLayout());
        ((GridBagLayout) buttonBar.getLayout()).columnWidths = new int[]{0, 80};
        ((GridBagLayout) buttonBar.getLayout()).columnWeights = new double[]{1.0, 0.0};

        //---- okButton ----
        okButton.setText("OK");
        okButton.addActionListener(e -> okButtonActionPerformed(e));
        buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        dialogPane.add(buttonBar, BorderLayout.SOUTH);
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // The dialog is packed once here around the placeholder texts; later shows only invalidate
        // the tariff panel and do not repack.
        pack();
        setLocationRelativeTo(getOwner());
    }
}
