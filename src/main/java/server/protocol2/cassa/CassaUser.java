/*
 * Immutable, serializable record tying a cassa user id and session id to the frontend that user
 * works through; the nested Frontend holds that frontend's id, name and token. Every field is
 * final and set once in a constructor, and there are no setters.
 */
package server.protocol2.cassa;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Пользователь кассы на одном фронтенде (интерфейсе продаж): фронтенд с токеном доступа,
 * id пользователя и его сессия.
 */
public class CassaUser implements Serializable {
    /**
     * Fixed at 1, so both sides must load a class with this same value; changing it makes
     * instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    @NotNull private final Frontend frontend;
    private final long userId;
    @NotNull private final String sessionId;

    public CassaUser(@NotNull Frontend frontend, long userId, @NotNull String sessionId) {
        this.frontend = frontend;
        this.userId = userId;
        this.sessionId = sessionId;
    }

    @NotNull
    public Frontend getFrontend() {
        return frontend;
    }

    public long getUserId() {
        return userId;
    }

    @NotNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Фронтенд: id, название и токен доступа.
     */
    public static class Frontend implements Serializable {
        /**
         * Kept separate from the outer class's value, so the nested Frontend can change its fields
         * without touching CassaUser's stream compatibility.
         */
        private static final long serialVersionUID = 1L;

        private final long id;
        @NotNull private final String name;
        @NotNull private final String token;

        public Frontend(long id, @NotNull String name, @NotNull String token) {
            this.id = id;
            this.name = name;
            this.token = token;
        }

        public long getId() {
            return id;
        }

        @NotNull
        public String getName() {
            return name;
        }

        @NotNull
        public String getToken() {
            return token;
        }
    }
}
