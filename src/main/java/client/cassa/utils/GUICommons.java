/*
 * Shared Swing dialog helpers for the cash-desk client. requestPrintingInit checks the static
 * printing settings in TicketPrinting and opens modal choosers for whatever is missing, printer
 * first and then blank template. The error helpers all end in one message dialog. The NetException
 * variant prefers the exception's user-facing text and otherwise falls back to the Throwable
 * variant, which prints the stack trace and shows a generic prefixed message, also written to
 * standard output.
 */
package client.cassa.utils;

import client.cassa.dialogs.BlankChoosingDialog;
import client.cassa.dialogs.PrinterChoosingDialog;
import client.cassa.net.NetException;
import client.cassa.print.TicketPrinting;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GUICommons {

    private GUICommons() {
    }

    /**
     * Returns true when at least one chooser was shown, so callers can tell that setup was
     * requested. Both checks run in turn, so a fully unset state opens both dialogs, one after the
     * other, since each is application-modal.
     */
    public static boolean requestPrintingInit(Window owner) {
        boolean request = false;
        if (TicketPrinting.getPrinter() == null && !TicketPrinting.isSaveToFile()) {
            request = true;
            showPrinterChoosingDialog(owner);
        }
        // This is checked only after the printer dialog has closed, so the template choice can
        // follow a printer chosen just before.
        if (TicketPrinting.getThermoTemplateNameOrA4Key() == null) {
            request = true;
            showBlankChoosingDialog(owner);
        }
        return request;
    }

    public static void showPrinterChoosingDialog(Window owner) {
        JDialog printerDialog = new PrinterChoosingDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        printerDialog.setVisible(true);
    }

    public static void showBlankChoosingDialog(Window owner) {
        try {
            JDialog templateDialog = new BlankChoosingDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
            templateDialog.setVisible(true);
        } catch (IllegalStateException e) {
            JOptionPane.showMessageDialog(
                    owner,
                    "Выберите, пожалуйста, принтер", "Настройка печати",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void showMessageDialog(@Nullable Component parentComponent, @NotNull String message) {
        JOptionPane.showMessageDialog(
                parentComponent,
                message, "Внимание",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorDialog(@Nullable Component parentComponent, @Nullable String message, @NotNull NetException e) {
        if (e.getErrorForUser() != null) {
            GUICommons.showErrorForUserDialog(parentComponent, e);
            e.printStackTrace();
        } else {
            // The cast is required: without it, overload resolution picks this NetException method
            // again and it recurses endlessly.
            GUICommons.showErrorDialog(parentComponent, message, (Throwable) e);
        }
    }

    public static void showErrorDialog(@Nullable Component parentComponent, @Nullable String message, @NotNull Throwable e) {
        e.printStackTrace();
        showErrorDialog(parentComponent, message);
    }

    public static void showErrorForUserDialog(@Nullable Component parentComponent, @NotNull NetException e) {
        System.out.println("\n" + e.getErrorForUser() + "\n" + e.getExceptionStackTrace());
        JOptionPane.showMessageDialog(
                parentComponent,
                e.getErrorForUser(), "Внимание",
                JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorDialog(@Nullable Component parentComponent, @Nullable String message) {
        // A null message is concatenated as the text "null".
        String msg = "Произошла ошибка: " + message;
        System.out.println("\n" + msg);
        JOptionPane.showMessageDialog(parentComponent, msg, "Внимание", JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorStackTraceDialog(@Nullable Component parentComponent, @Nullable String message, @NotNull Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // Falls back to the exception's own message when none is given, then appends the full
        // stack trace captured through the StringWriter.
        JOptionPane.showMessageDialog(
                parentComponent,
                "Произошла ошибка: " + (message == null ? e.getMessage() : message) + "\n\n" + sw.toString(),
                "Внимание", JOptionPane.ERROR_MESSAGE
        );
    }

}
