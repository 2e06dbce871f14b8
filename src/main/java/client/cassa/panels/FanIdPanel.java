package client.cassa.panels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * The Fan ID line under a cart row (SeatPanel, UnseatPanel) of an event that needs a Fan ID. An
 * absent Fan ID is shown as not entered, in the warning color.
 */
public class FanIdPanel extends JPanel {

    /**
     * Same value as NOT_READY_COLOR in StatusBarPanel.
     */
    private static final Color FAN_ID_ABSENT_COLOR = new Color(185, 86, 19);

    public FanIdPanel() {
        super();
        initComponents();
    }

    public void setFanId(@Nullable String fanId) {
        // A null and an empty Fan ID both count as not entered.
        if (fanId == null || fanId.isEmpty()) {
            fanIdValueLabel.setText("не введен");
            fanIdValueLabel.setForeground(FAN_ID_ABSENT_COLOR);
            // The tooltip is cleared so a previous Fan ID does not stay on hover.
            fanIdValueLabel.setToolTipText(null);
        } else {
            fanIdValueLabel.setText(fanId);
            // Takes the caption's colour, undoing the warning colour left by an earlier absent
            // value.
            fanIdValueLabel.setForeground(fanIdLabel.getForeground());
            // The label may cut the value at width 0, so the tooltip carries it whole.
            fanIdValueLabel.setToolTipText(fanId);
        }
    }

    private void initComponents() {
        fanIdLabel = new JLabel();
        fanIdValueLabel = new JLabel();

        //======== this ========
        setBackground(Color.white);
        setMinimumSize(new Dimension(0, 16));
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

        //---- fanIdLabel ----
        fanIdLabel.setText("Fan ID:");
        // Clears only the bold bit, so BOLD|ITALIC becomes ITALIC.
        fanIdLabel.setFont(fanIdLabel.getFont().deriveFont(fanIdLabel.getFont().getStyle() & ~Font.BOLD));
        add(fanIdLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 4), 0, 0));

        //---- fanIdValueLabel ----
        fanIdValueLabel.setText("\u043d\u0435 \u0432\u0432\u0435\u0434\u0435\u043d");
        fanIdValueLabel.setFont(fanIdValueLabel.getFont().deriveFont(fanIdValueLabel.getFont().getStyle() & ~Font.BOLD));
        // Width 0 keeps a long Fan ID from widening the cart row; the full value is in the tooltip.
        fanIdValueLabel.setPreferredSize(new Dimension(0, 16));
        fanIdValueLabel.setMinimumSize(new Dimension(0, 16));
        add(fanIdValueLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JLabel fanIdLabel;
    private JLabel fanIdValueLabel;
}
