/*
 * Drives the return dialog on the EDT with two paid orders built in memory, then checks how ticket
 * selection across orders is policed and what reaches the amount dialog. The helpers ticket and
 * order assemble protocol objects with fixed ids, so a test can name tickets by id and predict
 * sums from their prices. The dialog is created and filled inside onEdt. Windows it opens from a
 * click are started with invokeLater, so the test thread stays free to await and close them. The
 * dialog field carries the instance between those EDT tasks.
 */
package client.cassa.dialogs;

import client.cassa.model.PaymentMethod;
import client.cassa.panels.ReturnOrderPanel;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaCategoryPrice;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaSeatLocation;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.cassa.OrderStatusObj;
import server.protocol2.common.PaymentMethodObj;
import server.protocol2.reporter.TicketObj.HolderStatus;

import static client.cassa.dialogs.DialogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The return dialog fed with paid orders directly (the list it loads on showing comes from the
 * server), shown modeless; the modal windows it opens are closed from the test thread.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ReturnTicketDialogTest {
    static final Currency RUB = Currency.getInstance("RUB");
    ReturnTicketDialog dialog;

    /**
     * Builds a ticket whose first amount is the price and whose second adds a tenth of it by
     * integer division, so 1000 gives 1000 and 1100, and 500 gives 500 and 550. The status decides
     * whether the ticket still counts for a return.
     */
    static CassaTicket ticket(long id, int price, HolderStatus status) {
        CassaVenue venue = new CassaVenue(1, "Олимп", "", new CassaCity(1, "Город"));
        CassaActionEvent event = new CassaActionEvent(5, LocalDateTime.now(), venue, RUB, false, false, false);
        CassaAction<CassaActionEvent> action = new CassaAction<>(4, "Концерт", "", "", "", "", "", Collections.singletonList(event));
        CassaSeatOrder seat = new CassaSeatOrder(id, action, new CassaCategoryPrice(1, "Партер", BigDecimal.valueOf(price), true),
                null, new CassaSeatLocation("A", "1", "1"), BigDecimal.ZERO, BigDecimal.valueOf(price / 10));
        return new CassaTicket(id, seat, BigDecimal.valueOf(price), BigDecimal.valueOf(price + price / 10), status, "", "", "");
    }

    /**
     * Wraps the tickets in an order with status id 2 and the given payment method id; the order's
     * own totals are zero, so any sum the dialog shows comes from the tickets.
     */
    static CassaOrder order(long id, int paymentMethod, CassaTicket... tickets) {
        return new CassaOrder(id, Instant.now(), new OrderStatusObj(2, "Оплачен"), new PaymentMethodObj(paymentMethod, ""), "", RUB,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, Duration.ZERO, Collections.emptyList(), Arrays.asList(tickets));
    }

    @AfterEach
    void closeWindows() throws Exception {
        closeAllWindows();
    }

    @Test
    void ticketsOfOneOrderAreHandedToAmountDialogWithItsPaymentMethod() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        List<JCheckBox> boxes = new ArrayList<>();
        onEdt(() -> {
            dialog = new ReturnTicketDialog(null, Dialog.ModalityType.MODELESS);
            dialog.fillContentPanel(Arrays.asList(
                    order(1, PaymentMethod.POS.getId(), ticket(11, 1000, HolderStatus.SOLD), ticket(12, 500, HolderStatus.SOLD),
                            ticket(13, 300, HolderStatus.REFUND)),
                    order(2, PaymentMethod.CASH.getId(), ticket(21, 700, HolderStatus.SOLD))));
            List<ReturnOrderPanel> panels = find(dialog, ReturnOrderPanel.class);
            assertEquals(2, panels.size());
            // the whole first order: its returned ticket is left out
            find(panels.get(0), JCheckBox.class).get(0).doClick();
            boxes.addAll(find(panels.get(1), JCheckBox.class));
        });

        // a ticket of another order is refused with a message
        SwingUtilities.invokeLater(() -> boxes.get(1).doClick());
        Window message = await(w -> !find(w, JOptionPane.class).isEmpty());
        assertTrue(String.valueOf(find(message, JOptionPane.class).get(0).getMessage()).contains("№1"));
        onEdt(message::dispose);
        // The refused box stays unselected, so only order 1's tickets go on.
        onEdt(() -> assertFalse(boxes.get(1).isSelected()));

        SwingUtilities.invokeLater(() -> click(dialog, "Вернуть"));
        Window amount = await(w -> w instanceof ReturnAmountChoosingDialog);
        onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (JLabel label : find(amount, JLabel.class)) texts.add(label.getText());
            // 1650 is 1100 plus 550 from the second amounts of tickets 11 and 12; 1500 on the next
            // line is 1000 plus 500 from their first amounts.
            assertTrue(texts.contains("1650"), texts.toString());
            assertTrue(texts.contains("1500"), texts.toString());
            // The combo starts at the payment method of order 1, POS, not that of order 2.
            assertEquals(PaymentMethod.POS, find(amount, JComboBox.class).get(0).getSelectedItem());
            click(amount, "Отмена");
        });
    }
}
