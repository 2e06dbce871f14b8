/*
 * Checks that text printed through a ConsoleOutputStream built with the error flag reaches the
 * wrapped stream unchanged and also reaches the console callback, which receives that flag.
 */
package client.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConsoleOutputStreamTest {

    /** Wired as TCassa wires System.err: the text reaches the original stream and the console. */
    @Test
    void textGoesOnToTheOriginalStreamAndTheConsole() throws Exception {
        ByteArrayOutputStream originalBytes = new ByteArrayOutputStream();
        PrintStream original = new PrintStream(originalBytes, true, "UTF-8");
        StringBuilder console = new StringBuilder();
        // The lambda tags each chunk with E: or R: by the flag it receives, so the expected "E:"
        // prefix shows that the constructor's true flag reaches the callback.
        ConsoleOutputStream stderr = new ConsoleOutputStream(original, (text, error) -> console.append(error ? "E:" : "R:").append(text), true);
        // Autoflush makes println push the line through at once, so both sinks are complete before
        // the asserts run.
        PrintStream err = new PrintStream(stderr, true, stderr.getEncoding());

        err.println("Ошибка соединения с сервером");

        String line = "Ошибка соединения с сервером" + System.lineSeparator();
        assertEquals(line, originalBytes.toString("UTF-8"));
        assertEquals("E:" + line, console.toString());
    }
}
