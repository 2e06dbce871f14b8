/*
 * Shows a modal option dialog whose message sits in a word-wrapped, read-only text area inside a
 * borderless, transparent scroll pane, so a long message scrolls instead of stretching the dialog.
 * The message becomes text through String.valueOf. The pane is built with JOptionPane and its own
 * dialog, and after the dialog closes the chosen value is mapped back to an option index.
 */
package client.component;

import client.utils.Position;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Диалог выбора, как {@link JOptionPane#showOptionDialog}, у которого длинное сообщение
 * прокручивается.
 */
public final class ScrollOptionPane {
    private static final int MESSAGE_WIDTH = 450;
    private static final int MAX_MESSAGE_HEIGHT = 300;

    private ScrollOptionPane() {}

    /**
     * Same arguments as {@link JOptionPane#showOptionDialog} plus the place of the dialog.
     *
     * @return the index of the chosen option, or {@link JOptionPane#CLOSED_OPTION}
     */
    public static int showOptionDialog(@Nullable Component parentComponent, @Nullable Object message, @Nullable String title,
                                       int optionType, int messageType, @Nullable Icon icon, @Nullable Object[] options,
                                       @Nullable Object initialValue, @NotNull Position position) {
        JTextArea textArea = new JTextArea(String.valueOf(message));
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(false);
        // Uses the look and feel's option-pane message font when one is defined, otherwise the
        // text area's own font.
        textArea.setFont(UIManager.getFont("OptionPane.messageFont") != null ? UIManager.getFont("OptionPane.messageFont") : textArea.getFont());
        // Wrapped at a fixed width; the height follows the text up to the limit, then it scrolls.
        textArea.setSize(new Dimension(MESSAGE_WIDTH, Short.MAX_VALUE));
        // The preferred height is read after the width is fixed, so it counts the wrapped lines.
        // For example, a message that wants 720 pixels gets a 300 pixel viewport and a scroll bar.
        int height = Math.min(textArea.getPreferredSize().height, MAX_MESSAGE_HEIGHT);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        // The scroll bar's width is added so that the text keeps its full wrapping width when the
        // bar appears.
        scrollPane.setPreferredSize(new Dimension(MESSAGE_WIDTH + scrollPane.getVerticalScrollBar().getPreferredSize().width, height + 2));

        JOptionPane pane = new JOptionPane(scrollPane, messageType, optionType, icon, options, initialValue);
        JDialog dialog = pane.createDialog(parentComponent, title);
        // For Position.DEFAULT the dialog is centred on the parent; any other position keeps the
        // place createDialog gave it.
        if (position == Position.DEFAULT) {
            dialog.setLocationRelativeTo(parentComponent);
        }
        pane.selectInitialValue();
        // setVisible blocks here while the modal dialog is open; dispose then frees it.
        dialog.setVisible(true);
        dialog.dispose();

        Object selected = pane.getValue();
        // A null value means the dialog was closed without a choice. Without custom options the
        // value is the Integer of the pressed button; with options it is matched to its index by
        // equals.
        if (selected == null) {
            return JOptionPane.CLOSED_OPTION;
        }
        if (options == null) {
            return selected instanceof Integer ? (Integer) selected : JOptionPane.CLOSED_OPTION;
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(selected)) {
                return i;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }
}
