/*
 * Shows one ticket as a small panel with its number, the show time and action name of its first
 * action event, and the venue name, and colors the panel by refund status. The constructor builds
 * the labels and then fills them through setTicket, which ends by calling setTicketStatus.
 * setTicketStatus can also be called alone with a status from elsewhere, which changes only the
 * background and tooltip, not the text.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.utils.CassaUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.reporter.TicketObj;

public class ReturnTicketPanel extends JPanel {

    /**
     * Background for a returned ticket; setTicketStatus switches between this and white.
     */
    public static final Color REFUND_COLOR = new Color(255,209,155);

    public ReturnTicketPanel(@NotNull CassaTicket ticket) {
        super();
        // The labels must exist before setTicket writes to them, so initComponents runs first.
        initComponents();
        setTicket(ticket);
    }

    public void setTicket(@NotNull CassaTicket ticket) {
        CassaSeatOrder seat = ticket.getSeat();
        // Only the first action event is shown, and an empty event list throws
        // IllegalStateException instead of failing on get(0).
        if (seat.getAction().getActionEventList().isEmpty()) throw new IllegalStateException("в билете отсутствует событие");
        CassaActionEvent event = seat.getAction().getActionEventList().get(0);
        this.ticketNumber.setText("№" + Long.toString(ticket.getId()));
        this.eventText.setText(event.getShowTime().format(Env.eventDateTimeFormatter) + ' ' + seat.getAction().getName());
        this.eventPlace.setText(event.getVenue().getName());
        // The status is derived from the ticket itself here, so passing a fresher ticket also
        // recolors the panel in the same call.
        setTicketStatus(CassaUtil.getHolderStatus(ticket));
    }

    public void setTicketStatus(@NotNull TicketObj.HolderStatus holderStatus) {
        // The tooltip is cleared with null in the other branch, so a ticket that stops counting as
        // returned gets the plain white look back.
        if (CassaUtil.isTicketReturned(holderStatus)) {
            setBackground(REFUND_COLOR);
            setToolTipText("Билет возвращен");
        }
        else {
            setBackground(Color.WHITE);
            setToolTipText(null);
        }
    }

    private void initComponents() {
        ticketNumber = new JLabel();
        eventText = new JLabel();
        eventPlace = new JLabel();

        setBackground(Color.white);
        // The label texts set below are replaced by setTicket as soon as the constructor
        // continues.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

        //---- ticketNumber ----
        ticketNumber.setText("\u2116 335277");
        ticketNumber.setFont(new Font("Dialog", Font.PLAIN, 20));
        add(ticketNumber, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- eventText ----
        eventText.setText("21.04.18 19:00 \"Егор Крид\"");
        eventText.setFont(new Font("Dialog", Font.PLAIN, 18));
        add(eventText, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- eventPlace ----
        eventPlace.setText("\"Дворец спорта \"Олимп\"");
        eventPlace.setFont(new Font("Dialog", Font.PLAIN, 14));
        // The number and event text share the first row in columns 0 and 1, and the venue spans
        // both columns on the second row.
        add(eventPlace, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JLabel ticketNumber;
    private JLabel eventText;
    private JLabel eventPlace;

}
