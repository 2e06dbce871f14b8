/*
 * Immutable, serializable pair of a message text and the UUID that identifies it, with a getter
 * for each and identity equality.
 */
package server.protocol2.common;

import java.io.Serializable;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Сообщение пользователю после входа; uuid позволяет больше его не показывать.
 */
public class UserMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This class has no equals, so two messages must be told apart by comparing this UUID, not the
     * objects or the text.
     */
    @NotNull private final UUID uuid;
    @NotNull private final String message;

    public UserMessage(@NotNull UUID uuid, @NotNull String message) {
        this.uuid = uuid;
        this.message = message;
    }

    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    @NotNull
    public String getMessage() {
        return message;
    }
}
