package client.component.auth;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Получатель действий пользователя в панели авторизации {@link AuthPanel}.
 */
public interface AuthResultListener {
    /**
     * Вход: key - ключ, полученный из пароля (SHA-256 его байтов в UTF-8).
     */
    void authLogin(@NotNull AuthZone zone, @NotNull AuthType authType, @NotNull String login, @NotNull byte[] key);

    /**
     * "Забыли пароль?": восстановление пароля для логина.
     */
    void authReset(@NotNull AuthZone zone, @NotNull AuthType authType, @NotNull String login);

    /**
     * Отказ от входа.
     */
    void authCancelled();

    void localeChanged(@Nullable Locale locale);
}
