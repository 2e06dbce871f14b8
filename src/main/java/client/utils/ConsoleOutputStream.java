package client.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jetbrains.annotations.NotNull;

/**
 * Stream that stands in for System.out or System.err: the text written to it goes on to the
 * original stream and to an appender (the console window). Bytes are gathered until flush, so
 * wrap it in a PrintStream with auto flush and {@link #getEncoding()}.
 */
public class ConsoleOutputStream extends OutputStream {
    /**
     * Also returned by getEncoding, so the wrapping PrintStream encodes in the same charset this
     * stream decodes.
     */
    private static final String ENCODING = "UTF-8";

    @NotNull
    private final PrintStream original;
    @NotNull
    private final Appender appender;
    private final boolean error;
    @NotNull
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * @param original stream the text goes on to
     * @param appender receiver of the text
     * @param error    whether this is the error stream (the text is shown as an error)
     */
    public ConsoleOutputStream(@NotNull PrintStream original, @NotNull Appender appender, boolean error) {
        this.original = original;
        this.appender = appender;
        this.error = error;
    }

    /**
     * @return the encoding the bytes written here are read in
     */
    @NotNull
    public String getEncoding() {
        return ENCODING;
    }

    @Override
    public synchronized void write(int b) {
        buffer.write(b);
    }

    @Override
    public synchronized void write(@NotNull byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    @Override
    public synchronized void flush() {
        // Auto-flush PrintStreams flush often; an empty flush produces no append.
        if (buffer.size() == 0) {
            return;
        }
        String text;
        try {
            text = buffer.toString(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        buffer.reset();
        // original must be the stream saved before System.out or System.err was replaced. Passing
        // the replacement would loop back into this stream.
        original.print(text);
        original.flush();
        appender.append(text, error);
    }

    /**
     * Receiver of the text written to a console stream.
     */
    public interface Appender {
        void append(@NotNull String text, boolean error);
    }

    /**
     * Appends the text to the end of a text pane on the EDT, in the regular or the error style.
     */
    public static class TextPaneAppender implements Appender {
        @NotNull
        private final JTextPane textPane;
        @NotNull
        private final AttributeSet regularStyle;
        @NotNull
        private final AttributeSet errorStyle;

        public TextPaneAppender(@NotNull JTextPane textPane, @NotNull AttributeSet regularStyle, @NotNull AttributeSet errorStyle) {
            this.textPane = textPane;
            this.regularStyle = regularStyle;
            this.errorStyle = errorStyle;
        }

        @Override
        public void append(@NotNull String text, boolean error) {
            if (!SwingUtilities.isEventDispatchThread()) {
                // Re-posted onto the EDT; invokeLater keeps the texts in the order they were
                // posted.
                SwingUtilities.invokeLater(() -> append(text, error));
                return;
            }
            Document document = textPane.getDocument();
            try {
                // Inserting at getLength places the text after everything already in the pane.
                document.insertString(document.getLength(), text, error ? errorStyle : regularStyle);
            } catch (BadLocationException ignored) {
                // the end of the document is always a valid location
            }
        }
    }
}
