package client.net2.listener.mode;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * В каком потоке слушатель узнает о событиях команды.
 */
public enum EventMode {
    /**
     * В сетевом потоке, сразу.
     */
    STANDARD {
        @Override
        public void execute(@NotNull Runnable task) {
            // Runs on the calling thread: the network thread, or the sending thread when
            // serialization failed.
            task.run();
        }
    },
    /**
     * В потоке Swing, через {@link SwingUtilities#invokeLater}.
     */
    EDT_INVOKE_LATER {
        @Override
        public void execute(@NotNull Runnable task) {
            // Returns at once; the task runs after the pending EDT events.
            SwingUtilities.invokeLater(task);
        }
    };

    public abstract void execute(@NotNull Runnable task);
}
