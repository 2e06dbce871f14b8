package client.cassa.utils;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/**
 * Document listener that runs the same action for every kind of change: insertion, removal and
 * attribute change alike. The action runs once on the EDT after the edit, so a replacement (a
 * removal and an insertion, as when typing over selected text) is seen as its result, not as the
 * empty text between the two.
 */
public class DocumentSameListener implements DocumentListener {
    @NotNull
    private final Runnable onChange;
    private boolean pending;

    public DocumentSameListener(@NotNull Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        changed();
    }

    private void changed() {
        // Further events of the same edit only join the run already queued, so the action runs
        // once per burst of changes.
        if (pending)
            return;
        pending = true;
        SwingUtilities.invokeLater(() -> {
            // Cleared before the action runs, so a change the action itself makes schedules one
            // more run.
            pending = false;
            onChange.run();
        });
    }
}
