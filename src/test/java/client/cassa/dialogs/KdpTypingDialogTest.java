package client.cassa.dialogs;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static client.cassa.dialogs.DialogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The KDP dialog is application-modal: it is shown from a later EDT event and driven from the
 * test thread, its message window closed by the test.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class KdpTypingDialogTest {

    @AfterEach
    void closeWindows() throws Exception {
        closeAllWindows();
    }

    @Test
    void onlyWholeNonNegativeNumberIsHandedOnAndClosesTheDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        List<Integer> kdps = new CopyOnWriteArrayList<>();
        KdpTypingDialog[] dialog = new KdpTypingDialog[1];
        onEdt(() -> dialog[0] = new KdpTypingDialog(null, kdps::add));
        // Shown from a later EDT event because setVisible on an application-modal dialog blocks
        // until it closes, so calling it inside onEdt would never return.
        SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
        await(w -> w == dialog[0]);

        // a negative number is refused with a message and the dialog stays
        SwingUtilities.invokeLater(() -> {
            find(dialog[0], JTextField.class).get(0).setText("-1");
            click(dialog[0], "OK");
        });
        Window message = await(w -> !find(w, JOptionPane.class).isEmpty());
        onEdt(message::dispose);
        onEdt(() -> {
            assertTrue(dialog[0].isShowing());
            // Whitespace around the number is accepted, so " 2024 " is handed on as 2024.
            find(dialog[0], JTextField.class).get(0).setText(" 2024 ");
            click(dialog[0], "OK");
            assertFalse(dialog[0].isDisplayable());
        });
        // Only the accepted value reached the listener; the refused -1 was never handed on.
        assertEquals(Collections.singletonList(2024), kdps);
    }
}
