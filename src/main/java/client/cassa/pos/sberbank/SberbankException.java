/*
 * Checked exception for the Sberbank pin-pad code. Two constructors append the text
 * Errors.getMessage returns for an error code directly to the message, with no separator. The
 * others pass the message, and optionally a cause, unchanged.
 */
package client.cassa.pos.sberbank;

import org.jetbrains.annotations.NotNull;

public class SberbankException extends Exception {


    public SberbankException(@NotNull String message) {
        super(message);
    }

    public SberbankException(@NotNull String message, int errCode) {
        super(message + Errors.getMessage(errCode));
    }

    public SberbankException(@NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
    }

    public SberbankException(@NotNull String message, int errCode, @NotNull Throwable cause) {
        super(message + Errors.getMessage(errCode), cause);
    }

}
