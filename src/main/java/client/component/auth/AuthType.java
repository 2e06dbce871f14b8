package client.component.auth;

import org.jetbrains.annotations.NotNull;

/**
 * Тип пользователя, под которым входят в систему (агент и т.п.): код и название для списка выбора.
 */
public final class AuthType {
    private final int id;
    @NotNull
    private final String name;

    public AuthType(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * The combo box shows this name; the id is what preferences store and setAuthType matches as
     * text.
     */
    @Override
    public String toString() {
        return name;
    }
}
