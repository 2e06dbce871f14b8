/*
 * Wraps a command payload together with a sender header for the server. setDefHeader stores one
 * shared default header, and the data and empty factories copy the reference that is current at
 * that moment into each new request. The default must therefore be set at login before any request
 * is made; otherwise the header of those requests is null.
 */
package server.protocol2;

import java.io.Serializable;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Запрос к серверу: заголовок (кто спрашивает) и данные команды.
 * Заголовок берется из заголовка по умолчанию, заданного {@link #setDefHeader} при входе.
 */
public class Request implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * volatile makes a header set on one thread visible to requests built on another.
     */
    private static volatile Header defHeader;

    private final Header header;
    private final Object data;

    private Request(@Nullable Header header, @Nullable Object data) {
        this.header = header;
        this.data = data;
    }

    /**
     * Задает заголовок, с которым пойдут все следующие запросы.
     */
    public static void setDefHeader(@NotNull App app, @NotNull Locale locale, @NotNull String version, int build,
                                    @NotNull String login, @NotNull UserType userType) {
        defHeader = new Header(app, locale, version, build, login, userType);
    }

    @NotNull
    public static Request data(@Nullable Object data) {
        // The header is fixed when the request is built, so a later setDefHeader call does not
        // alter it.
        return new Request(defHeader, data);
    }

    @NotNull
    public static Request empty() {
        // Same as data(null): the header is still attached.
        return data(null);
    }

    public Header getHeader() {
        return header;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    /**
     * Immutable sender details; only login and user type are readable here, and the other fields
     * travel with the serialized request.
     */
    public static class Header implements Serializable {
        private static final long serialVersionUID = 1L;

        private final App app;
        private final Locale locale;
        private final String version;
        private final int build;
        private final String login;
        private final UserType userType;

        private Header(App app, Locale locale, String version, int build, String login, UserType userType) {
            this.app = app;
            this.locale = locale;
            this.version = version;
            this.build = build;
            this.login = login;
            this.userType = userType;
        }

        public String getLogin() {
            return login;
        }

        public UserType getUserType() {
            return userType;
        }
    }
}
