/*
 * Carries the outcome of a server call as one serializable object. success builds a result that
 * holds only data. failure builds one that holds only the user message and, when a cause is given,
 * that cause's stack trace as text. The constructor is private, so these two factories are the
 * only way to build it, and data never appears together with the error fields.
 */
package server.protocol2;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ответ сервера: либо успех с данными, либо отказ с сообщением для пользователя
 * и (необязательно) стеком серверной ошибки для протокола.
 */
public class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final Object data;
    private final String errorForUser;
    private final String exceptionStackTrace;

    private Response(boolean success, @Nullable Object data, @Nullable String errorForUser, @Nullable String exceptionStackTrace) {
        this.success = success;
        this.data = data;
        this.errorForUser = errorForUser;
        this.exceptionStackTrace = exceptionStackTrace;
    }

    @NotNull
    public static Response success(@Nullable Object data) {
        return new Response(true, data, null, null);
    }

    /**
     * @param cause серверная ошибка; ее стек уходит в {@link #getExceptionStackTrace()}
     */
    @NotNull
    public static Response failure(@NotNull String errorForUser, @Nullable Throwable cause) {
        String stackTrace = null;
        if (cause != null) {
            StringWriter sw = new StringWriter();
            // printStackTrace writes through the PrintWriter into the StringWriter, and toString
            // then returns the whole trace. When cause is null this block is skipped and the trace
            // stays null.
            cause.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
        return new Response(false, null, errorForUser, stackTrace);
    }

    /**
     * Check this before reading data. A success may carry null data, so a null from getData alone
     * does not mean failure.
     */
    public boolean isSuccess() {
        return success;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    @Nullable
    public String getErrorForUser() {
        return errorForUser;
    }

    @Nullable
    public String getExceptionStackTrace() {
        return exceptionStackTrace;
    }
}
