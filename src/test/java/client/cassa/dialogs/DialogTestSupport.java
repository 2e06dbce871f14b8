package client.cassa.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Swing helpers for the dialog tests. Nothing here waits without a limit: a step that opens a
 * modal window unexpectedly fails after a few seconds instead of blocking the run, and
 * {@link #closeAllWindows()} ends any modal loop a failed test leaves behind.
 */
public final class DialogTestSupport {
    private static final long STEP_SECONDS = 10;

    private DialogTestSupport() {
    }

    /**
     * Runs the step on the EDT and waits for it at most STEP_SECONDS.
     */
    public static void onEdt(Runnable step) throws Exception {
        // FutureTask catches what the step throws and hands it to get as an ExecutionException.
        FutureTask<Void> task = new FutureTask<>(step, null);
        SwingUtilities.invokeLater(task);
        try {
            // Call off the EDT: on it, get waits for a task queued behind itself and fails with
            // TimeoutException. After a timeout the step keeps running.
            task.get(STEP_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            // A Runnable throws only unchecked exceptions, so a cause that is not an Error is a
            // RuntimeException and the cast holds.
            throw (Exception) e.getCause();
        }
    }

    /**
     * The first showing window that matches, waited for at most STEP_SECONDS.
     */
    public static Window await(Predicate<Window> which) throws InterruptedException {
        // Ten seconds at 20 checks a second: 200 polls, 50 ms apart.
        for (long i = 0; i < STEP_SECONDS * 20; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && which.test(w)) return w;
            Thread.sleep(50);
        }
        throw new AssertionError("window not shown");
    }

    public static void closeAllWindows() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            // Disposing a modal dialog ends its loop and releases the thread blocked in
            // setVisible.
            for (Window w : Window.getWindows()) w.dispose();
            done.countDown();
        });
        // If the EDT stays busy, returns after STEP_SECONDS without an error.
        done.await(STEP_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Removes a test's preferences node, deepest nodes first, each removal flushed: the file store
     * leaves a node's folder behind when its children go in the same flush.
     */
    public static void drop(Preferences node) throws Exception {
        for (String child : node.childrenNames()) drop(node.node(child));
        // The parent is flushed after removal, so the node passed in must not be a root.
        Preferences parent = node.parent();
        node.removeNode();
        parent.flush();
    }

    public static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: the component itself comes before its children.
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
        return found;
    }

    public static void click(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (text.equals(b.getText())) {
                b.doClick();
                return;
            }
        fail("no button " + text);
    }
}
