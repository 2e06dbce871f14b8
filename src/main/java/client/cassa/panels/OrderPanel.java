/*
 * Builds a white card for one order: a title block with the order number, its creation time and a
 * colored print status, above one TicketPanel row per ticket. The constructor fills in the labels
 * that initComponents creates, reads the print status from TicketPrinting by order id, and makes
 * clicks on the card report the order to the given OrderClickListener.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.OrderClickListener;
import client.cassa.print.PrintStatus;
import client.cassa.print.TicketPrinting;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaTicket;

public class OrderPanel extends JPanel {
    private JPanel orderTitle;
    private JLabel orderNumber;
    private JLabel orderDate;
    private JLabel printStatus;
    private JPanel ticketsPanel;

    /**
     * initComponents must run first, because every label and panel used below is created there.
     */
    public OrderPanel(CassaOrder order, OrderClickListener orderClickListener) {
        initComponents();

        orderNumber.setText("Заказ №" + order.getId());
        // The order instant is shown in Env's zone, formatted with the same pattern as event
        // times.
        orderDate.setText("Оформлен " + order.getDate().atZone(Env.zoneId).toLocalDateTime().format(Env.eventDateTimeFormatter));

        setPrintStatus(TicketPrinting.getOrderStatus(order.getId()));

        // A click on either the card or its ticket area reports the same order.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                orderClickListener.onOrderClick(order);
            }
        });
        ticketsPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                orderClickListener.onOrderClick(order);
            }
        });

        fillTicketsPanel(ticketsPanel, order.getTicketList());

        // The ticket rows are added after the layout was built, so the panel is marked for layout
        // and repainted to show them.
        invalidate();
        repaint();
    }

	/**
	 * Stacks one TicketPanel per ticket in list order, each in grid row i with 5 pixels below it;
	 * an empty list adds nothing. Each ticket shows only the first event of its action, and an
	 * action with no events aborts with IllegalStateException.
	 */
	private void fillTicketsPanel(JPanel ticketsPanel, @NotNull List<CassaTicket> ticketList) {
		int i = 0;
		for (CassaTicket ticket : ticketList) {
			CassaSeatOrder seat = ticket.getSeat();
			if (seat.getAction().getActionEventList().isEmpty())
				throw new IllegalStateException("в билете отсутствует событие");
			CassaActionEvent event = seat.getAction().getActionEventList().get(0);

			TicketPanel ticketPanel = new TicketPanel(
				event.getShowTime().format(Env.eventDateTimeFormatter),
				seat.getAction().getName(),
				event.getVenue().getName()
			);
			ticketsPanel.add(ticketPanel, new GridBagConstraints(0, i++, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		}
	}

	/**
	 * Green marks a printed order and orange-brown any other status.
	 */
	private static final Color PRINTED_STATUS_COLOR = new Color(91, 156, 99);
	private static final Color NOT_PRINTED_STATUS_COLOR = new Color(185, 86, 19);

	/**
	 * Only PRINTED shows the printed text; every other status value falls through to the
	 * not-printed look.
	 */
	private void setPrintStatus(PrintStatus status) {
		switch (status) {
			case PRINTED:
				printStatus.setForeground(PRINTED_STATUS_COLOR);
				printStatus.setText("распечатан");
				break;
			default:
				printStatus.setForeground(NOT_PRINTED_STATUS_COLOR);
				printStatus.setText("не распечатан");
				break;
		}
	}

	/**
	 * Lays out two rows: the title block, then the ticket area, which takes the extra height
	 * through its row weight of 1.0. The constructor overwrites the number, date and status texts
	 * set here.
	 */
	private void initComponents() {
        orderTitle = new JPanel();
        orderNumber = new JLabel();
        orderDate = new JLabel();
        printStatus = new JLabel();
        ticketsPanel = new JPanel();

        //======== this ========
        setBackground(Color.white);
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0, 0.0, 1.0E-4};

        //======== orderTitle ========
        {
            orderTitle.setBackground(Color.white);
            orderTitle.setLayout(new GridBagLayout());
            ((GridBagLayout)orderTitle.getLayout()).columnWidths = new int[] {0, 0, 0};
            ((GridBagLayout)orderTitle.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
            ((GridBagLayout)orderTitle.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
            ((GridBagLayout)orderTitle.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};

            //---- orderNumber ----
            orderNumber.setText("\u0417\u0430\u043a\u0430\u0437 \u2116");
            orderNumber.setFont(new Font("Dialog", Font.PLAIN, 22));
            orderNumber.setBackground(Color.white);
            orderNumber.setForeground(new Color(50, 70, 160));
            orderTitle.add(orderNumber, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- orderDate ----
            orderDate.setText("\u041e\u0444\u043e\u0440\u043c\u043b\u0435\u043d 18.04.2018  12:53");
            orderDate.setFont(new Font("Dialog", Font.PLAIN, 11));
            orderDate.setBackground(Color.white);
            orderTitle.add(orderDate, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 1, 0, 0), 0, 0));

            //---- printStatus ----
            printStatus.setText("\u043d\u0435 \u0440\u0430\u0441\u043f\u0435\u0447\u0430\u0442\u0430\u043d");
            // The status spans both title rows and sits at the right edge.
            orderTitle.add(printStatus, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        add(orderTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        //======== ticketsPanel ========
        {
            ticketsPanel.setBackground(Color.white);
            ticketsPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)ticketsPanel.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)ticketsPanel.getLayout()).rowHeights = new int[] {0, 0};
            ((GridBagLayout)ticketsPanel.getLayout()).columnWeights = new double[] {0.0, 1.0E-4};
            ((GridBagLayout)ticketsPanel.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};
        }
        add(ticketsPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
	}
}
