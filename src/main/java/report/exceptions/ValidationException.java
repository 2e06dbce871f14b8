package report.exceptions;

import org.jetbrains.annotations.NotNull;

/**
 * Данные для формы не заданы или неверны; сообщение показывается пользователю.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(@NotNull String message) {
        super(message);
    }

    /** Не задано то, без чего форму не построить, например «Фильтр». */
    @NotNull
    public static ValidationException absent(@NotNull String what) {
        // The message is «Отсутствует: » followed by what is missing, e.g. «Отсутствует: Фильтр».
        return new ValidationException("Отсутствует: " + what);
    }
}
