/*
 * Builds the console window: a read-only monospaced text pane in a scroll pane, and two named
 * styles that differ only in text colour. Getters hand out the pane and both styles, so text can
 * be inserted into the pane's document with either the regular or the error style.
 */
package client.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.jetbrains.annotations.NotNull;

/**
 * Окно консоли: журнал работы программы (стандартный вывод и ошибки). Закрытие его только прячет.
 */
public class ConsoleFrame extends JFrame {
    @NotNull
    private final JTextPane consoleTextPane = new JTextPane();
    @NotNull
    private final Style regularStyle;
    @NotNull
    private final Style errorStyle;

    public ConsoleFrame() {
        super("Консоль");
        // Hiding instead of disposing keeps the pane and the text already logged, so the same
        // frame can be shown again.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        consoleTextPane.setEditable(false);
        consoleTextPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // The view follows the end of the log as text is appended.
        ((DefaultCaret) consoleTextPane.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // Both styles inherit from the default style, so they share its font settings and differ
        // only in foreground.
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        regularStyle = consoleTextPane.addStyle("regular", defaultStyle);
        StyleConstants.setForeground(regularStyle, Color.BLACK);
        errorStyle = consoleTextPane.addStyle("error", defaultStyle);
        StyleConstants.setForeground(errorStyle, new Color(0xC00000));

        JScrollPane scrollPane = new JScrollPane(consoleTextPane);
        // pack() turns the scroll pane's preferred size into the initial window size, and a null
        // location centres the window on the screen.
        scrollPane.setPreferredSize(new Dimension(800, 500));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    @NotNull
    public JTextPane getConsoleTextPane() {
        return consoleTextPane;
    }

    @NotNull
    public Style getRegularStyle() {
        return regularStyle;
    }

    @NotNull
    public Style getErrorStyle() {
        return errorStyle;
    }
}
