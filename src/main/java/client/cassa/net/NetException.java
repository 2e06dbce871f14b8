/*
 * Carries a network failure either as server text, a message for the user and a stack trace for
 * the log, or as a wrapped cause with both texts null.
 */
package client.cassa.net;

import org.jetbrains.annotations.Nullable;

public class NetException extends Exception {
    private @Nullable String errorForUser;
    private @Nullable String exceptionStackTrace;

    private NetException() {
    }

    public NetException(final @Nullable String errorForUser, final @Nullable String exceptionStackTrace) {
        this.errorForUser = errorForUser;
        this.exceptionStackTrace = exceptionStackTrace;
    }

    /**
     * Both texts stay null; getMessage comes from the cause, as Exception(Throwable) sets it.
     */
    public NetException(Throwable cause) {
        super(cause);
    }

    /**
     * Сообщение которое следует показать пользователю на экране
     */
    public @Nullable String getErrorForUser() {
        return errorForUser;
    }

    /**
     * То что следует показать в протокол
     */
    public @Nullable String getExceptionStackTrace() {
        return exceptionStackTrace;
    }
}
