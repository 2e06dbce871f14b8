package client.utils;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities of the client that do not depend on the desk itself.
 */
public final class Utils {
    private Utils() {}

    /**
     * @return the Java feature version: 8 for "1.8.0_271", 17 for "17.0.15", 25 for "25"
     */
    public static int getJavaMajorVersion() {
        String[] parts = getJavaVersionParts();
        // The old scheme starts with "1", so the feature number is the second part: "1.8.0_271"
        // gives 8. An unparsable part counts as 0.
        return parseInt(parts[0].equals("1") && parts.length > 1 ? parts[1] : parts[0]);
    }

    /**
     * @return the update number of the Java version: 271 for "1.8.0_271", 15 for "17.0.15",
     * 0 when there is none ("25")
     */
    public static int getJavaMinorVersion() {
        String[] parts = getJavaVersionParts();
        // The update number is the fourth part in the old scheme ("1.8.0_271" gives parts[3]) and
        // the third in the new one.
        int index = parts[0].equals("1") ? 3 : 2;
        return parts.length > index ? parseInt(parts[index]) : 0;
    }

    /**
     * Splits java.version on dots and underscores, dropping a suffix such as "-ea" or "+9".
     */
    @NotNull
    private static String[] getJavaVersionParts() {
        // The suffix is dropped first: "17.0.15+9" gives ["17", "0", "15"], and "17-ea" gives
        // ["17"].
        return System.getProperty("java.version").split("[-+]")[0].split("[._]");
    }

    private static int parseInt(@NotNull String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return one line about the operating system, the Java runtime and the memory, for the log
     */
    @NotNull
    public static String getSystemInfo() {
        Runtime runtime = Runtime.getRuntime();
        return "ОС: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                + "; Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor")
                + " (" + System.getProperty("java.home") + ")"
                + "; процессоров: " + runtime.availableProcessors()
                + "; память: макс. " + (runtime.maxMemory() >> 20) + " МБ";
    }

    /**
     * @return the modal dialog that is shown now (the focused one first), or null when there is none
     */
    @Nullable
    public static Dialog getActiveModalDialog() {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active instanceof Dialog && ((Dialog) active).isModal() && active.isVisible()) {
            return (Dialog) active;
        }
        // When the active window is not a modal dialog, this takes the first visible modal dialog
        // in Window.getWindows order.
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && ((Dialog) window).isModal() && window.isVisible()) {
                return (Dialog) window;
            }
        }
        return null;
    }
}
