package client.cassa.frames;

import client.cassa.Env;
import client.cassa.model.PaymentMethod;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaUser;
import server.protocol2.cassa.OrderStatusObj;
import server.protocol2.common.PaymentMethodObj;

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
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
        drop(Preferences.userRoot().node(AuthZone.TEST.getPreferencesUserRootNode(ROOT)));
    }

    /** The test's own preferences, deepest nodes first, each removal flushed. */
    static void drop(Preferences node) throws Exception {
        for (String child : node.childrenNames()) drop(node.node(child));
        Preferences parent = node.parent();
        node.removeNode();
        parent.flush();
    }

    @Test
    void amountTypedOverTheReceivedFieldGivesTheChange() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Pref.setZone(AuthZone.TEST, ROOT);
        Pref.setUser(new CassaUser(new CassaUser.Frontend(1, "Касса 1", "t1"), 10, "s1"));
        Env.cartCurrency = Currency.getInstance("RUB");
        CassaOrder order = new CassaOrder(1, Instant.now(), new OrderStatusObj(1, "Создан"), new PaymentMethodObj(1, "Наличные"), "",
                Env.cartCurrency, new BigDecimal("750.00"), BigDecimal.ZERO, new BigDecimal("37.50"), new BigDecimal("787.50"),
                Duration.ofMinutes(15), Collections.emptyList(), Collections.emptyList());
        JTextField[] fields = new JTextField[3];
        onEdt(() -> {
            dialog = new CashPaymentDialog(null, Dialog.ModalityType.MODELESS, order, PaymentMethod.CASH,
                    new BigDecimal("787.50"), BigDecimal.ZERO, paidOrder -> {
            });
            dialog.setVisible(true);
            find(dialog, JTextField.class).toArray(fields);
            // the cashier selects the whole "0,00" and types the amount over it
            fields[0].selectAll();
            fields[0].replaceSelection("1000");
        });
        onEdt(() -> {
            assertEquals("787,50", fields[1].getText());
            assertEquals("212,50", fields[2].getText());
            for (Window w : Window.getWindows())
                assertFalse(w.isShowing() && !find(w, JOptionPane.class).isEmpty(), "a message was shown");
        });
    }

    /** Runs the step on the EDT, waiting for it at most 10 s (a modal it opens does not block the test). */
    static void onEdt(Runnable step) throws Exception {
        FutureTask<Void> task = new FutureTask<>(step, null);
        SwingUtilities.invokeLater(task);
        task.get(10, TimeUnit.SECONDS);
    }

    static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
        return found;
    }
}
