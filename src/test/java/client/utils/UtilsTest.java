/*
 * Checks how Utils parses the java.version property into major and minor numbers for old 1.x,
 * early-access, dotted and dot-less strings. It also checks that TCassa still reaches its login
 * window when the version has no dot. Both tests overwrite the property and restore it in finally.
 * The second test also restores the standard streams and clears the default uncaught-exception
 * handler, in case startup changed them.
 */
package client.utils;

import client.cassa.TCassa;
import client.cassa.frames.AuthFrame;
import client.component.auth.AuthZone;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class UtilsTest {

    /** TCassa picks the transport, the TLS protocols and the converter by these numbers. */
    @Test
    void javaVersionIsReadFromOldAndNewVersionStrings() {
        String saved = System.getProperty("java.version");
        try {
            // For 1.x strings the major number is the second part and the minor is the update
            // after the underscore, with the -ea suffix dropped: 1.8.0_60-ea gives 8 and 60.
            // 17.0.15 gives 17 and 15, and a bare 25 gives minor 0.
            assertVersion("1.8.0_271", 8, 271);
            assertVersion("1.8.0_60-ea", 8, 60);
            assertVersion("17.0.15", 17, 15);
            assertVersion("25", 25, 0);
        } finally {
            System.setProperty("java.version", saved);
        }
    }

    /** The desk starts to its login window on a release whose version has no dot. */
    @Test
    void deskStartsOnAVersionWithoutADot() throws Exception {
        // Needs a display, so the test is skipped on headless machines.
        assumeFalse(GraphicsEnvironment.isHeadless());
        String saved = System.getProperty("java.version");
        PrintStream out = System.out, err = System.err;
        try {
            System.setProperty("java.version", "25");
            new TCassa(null, AuthZone.TEST);
            // Polls up to 200 times at 50 ms, about ten seconds, for a showing AuthFrame.
            for (int i = 0; i < 200 && !loginShown(); i++) Thread.sleep(50);
            if (!loginShown()) fail("no login window");
        } finally {
            System.setProperty("java.version", saved);
            // Windows are disposed on the event thread, so later tests start with none open.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) w.dispose();
            });
            System.setOut(out);
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    private static boolean loginShown() {
        for (Window w : Window.getWindows())
            if (w instanceof AuthFrame && w.isShowing()) return true;
        return false;
    }

    private static void assertVersion(String version, int major, int minor) {
        System.setProperty("java.version", version);
        assertEquals(major, Utils.getJavaMajorVersion(), version);
        assertEquals(minor, Utils.getJavaMinorVersion(), version);
    }
}
