/*
 * The two labels are built empty and then filled from the constructor's arguments; since there are
 * no setters, a row never changes afterwards. The first line joins show time and action name with
 * one space, so "19:00" and "Gala" become "19:00 Gala".
 */
package client.cassa.panels;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * One ticket's row in an order of the orders history: show time with action name, and the venue
 * under them.
 */
public class TicketPanel extends JPanel {

    public TicketPanel(@NotNull String showTime, @NotNull String actionName, @NotNull String venueName) {
        super();
        initComponents();
        eventText.setText(showTime + ' ' + actionName);
        eventPlace.setText(venueName);
    }

    private void initComponents() {
        eventText = new JLabel();
        eventPlace = new JLabel();

        setBackground(Color.white);
        // Only the empty trailing column and row carry weight, so the labels keep their preferred
        // size at the top left and the spare space goes past them.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

        //---- eventText ----
        eventText.setFont(new Font("Dialog", Font.PLAIN, 18));
        // The 5-pixel bottom inset separates the event line from the venue line.
        add(eventText, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- eventPlace ----
        eventPlace.setFont(new Font("Dialog", Font.PLAIN, 14));
        add(eventPlace, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JLabel eventText;
    private JLabel eventPlace;
}
