package server.protocol2;

import org.jetbrains.annotations.NotNull;

/**
 * Тип пользователя, под которым идет авторизация.
 */
public enum UserType {
    AGENT(1);

    private final int id;

    UserType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException если типа с таким id нет
     */
    @NotNull
    public static UserType getUserType(int id) {
        // A linear scan over values(); any id other than 1 throws and never returns null.
        for (UserType userType : values()) {
            if (userType.id == id) return userType;
        }
        throw new IllegalArgumentException("Неизвестный тип пользователя: " + id);
    }
}
