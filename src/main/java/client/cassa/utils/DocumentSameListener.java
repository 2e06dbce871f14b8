package client.cassa.utils;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/**
 * Document listener that runs the same action for every kind of change: insertion, removal and
 * attribute change alike.
 */
public class DocumentSameListener implements DocumentListener {
    @NotNull
    private final Runnable onChange;

    public DocumentSameListener(@NotNull Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange.run();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange.run();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange.run();
    }
}
