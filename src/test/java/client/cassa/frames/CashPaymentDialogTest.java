/*
 * Checks two paths of the cash payment dialog. Typing the received sum updates the total and
 * change fields, and a POS payment with a terminal that is not ready throws and leaves the accept
 * button as it was. Each test builds its order with order(), which also points Pref at a test node
 * and sets the cart currency. The node is dropped after every test. The dialog is modeless and
 * driven inside onEdt, and its paid-order callback does nothing.
 */
package client.cassa.frames;

import client.cassa.Env;
import client.cassa.model.PaymentMethod;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Currency;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaUser;
import server.protocol2.cassa.OrderStatusObj;
import server.protocol2.common.PaymentMethodObj;

import static client.cassa.dialogs.DialogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The cash dialog shown modeless: the amount typed into "Получено" gives the change. A message
 * window it might open is closed by the test, never waited on.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CashPaymentDialogTest {
    static final String ROOT = "cassa-cash-test";
    CashPaymentDialog dialog;

    @AfterEach
    void closeWindows() throws Exception {
        closeAllWindows();
        // Dropped after each test, since order() writes to this node at the start of each.
        drop(Preferences.userRoot().node(AuthZone.TEST.getPreferencesUserRootNode(ROOT)));
    }

    @Test
    void amountTypedOverTheReceivedFieldGivesTheChange() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        CassaOrder order = order();
        JTextField[] fields = new JTextField[3];
        onEdt(() -> {
            dialog = new CashPaymentDialog(null, Dialog.ModalityType.MODELESS, order, PaymentMethod.CASH,
                    new BigDecimal("787.50"), BigDecimal.ZERO, paidOrder -> {
            });
            dialog.setVisible(true);
            // The dialog's text fields in order: received, total, change.
            find(dialog, JTextField.class).toArray(fields);
            // the cashier selects the whole "0,00" and types the amount over it
            fields[0].selectAll();
            fields[0].replaceSelection("1000");
        });
        // A second EDT task, run after the one that typed, before the fields are read.
        onEdt(() -> {
            assertEquals("787,50", fields[1].getText());
            // 1000 received less the 787,50 total leaves 212,50; the fields use a comma as the
            // decimal separator.
            assertEquals("212,50", fields[2].getText());
            for (Window w : Window.getWindows())
                assertFalse(w.isShowing() && !find(w, JOptionPane.class).isEmpty(), "a message was shown");
        });
    }

    @Test
    void cardPaymentRefusedForATerminalNotReadyCanBeStartedAgain() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        CassaOrder order = order();
        // With the KKT off, the terminal on and Env.posReady false, the POS payment meets a
        // terminal that is not ready.
        Pref.setConnectedKKT(false);
        Pref.setConnectedTerminal(true);
        Env.posReady = false;
        onEdt(() -> {
            dialog = new CashPaymentDialog(null, Dialog.ModalityType.MODELESS, order, PaymentMethod.POS,
                    new BigDecimal("787.50"), new BigDecimal("787.50"), paidOrder -> {
            });
            JButton accept = find(dialog, JButton.class).stream().filter(b -> b.getText().equals("Завершить")).findFirst().get();
            // made before the dialog shows: MouseEvent's first loading must not meet the pointer
            // crossing a new window
            MouseEvent click = new MouseEvent(accept, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false);
            dialog.setVisible(true);
            // dispatchEvent runs the listener on this thread, so the IllegalStateException reaches
            // assertThrows; the label stays "Завершить", so the payment can be started again.
            assertEquals("Терминал не готов к работе", assertThrows(IllegalStateException.class, () -> accept.dispatchEvent(click)).getMessage());
            assertEquals("Завершить", accept.getText());
        });
    }

    /** An order of 750.00 with a 37.50 service charge, under the test's preferences. */
    private static CassaOrder order() {
        Pref.setZone(AuthZone.TEST, ROOT);
        Pref.setUser(new CassaUser(new CassaUser.Frontend(1, "Касса 1", "t1"), 10, "s1"));
        // Set before the order is built, since the order takes this currency.
        Env.cartCurrency = Currency.getInstance("RUB");
        // Status id 1; a subtotal of 750.00 plus 37.50 gives 787.50, the sum both tests pass as
        // what is due.
        return new CassaOrder(1, Instant.now(), new OrderStatusObj(1, "Создан"), new PaymentMethodObj(1, "Наличные"), "",
                Env.cartCurrency, new BigDecimal("750.00"), BigDecimal.ZERO, new BigDecimal("37.50"), new BigDecimal("787.50"),
                Duration.ofMinutes(15), Collections.emptyList(), Collections.emptyList());
    }
}
