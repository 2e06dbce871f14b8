/*
 * Shows one shared waiting dialog while at least one operation is running, keeping an atomic count
 * of started minus ended operations.
 */
package client.cassa.dialogs;

import client.component.WaitingDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Класс-обёртка для WaitingDialog с подсчётом количества активных операций
 */
public final class CountedWaitingDialog {
    private final AtomicInteger concurrentOperations;
    private final WaitingDialog waitingDialog;

    public CountedWaitingDialog(WaitingDialog waitingDialog) {
        concurrentOperations = new AtomicInteger(0);
        this.waitingDialog = waitingDialog;

        // Closing the dialog window resets the count to zero, so operations started before the
        // close no longer keep it pending.
        waitingDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                concurrentOperations.set(0);
            }
        });
    }

    /**
     * Counting and showing are separate steps, and showing does nothing when the count is zero or
     * the dialog is already visible.
     */
    public void show() {
        // Используем concurrentOperations.get() чтобы проверить наличие хотя бы одной операции перед показом диалога с ожиданием
        if (concurrentOperations.get() > 0 && !waitingDialog.isVisible()) {
            waitingDialog.setVisible(true);
        }
    }

    public void operationStarted() {
        concurrentOperations.incrementAndGet();
    }

    public void operationEnd() {
        // The dialog is hidden only when the count drops to zero. For example, two starts and then
        // two ends give 2, 1, 0, and the dialog hides on the second end. An end that arrives with
        // the count already at zero only logs and leaves the count at zero.
        if (concurrentOperations.get() > 0) {
            int value = concurrentOperations.decrementAndGet();
            if (value == 0) {
                waitingDialog.setVisible(false);
            }
        } else {
            System.err.println("Wrong behavior. Amount started operations less than ended");
        }
    }
}
