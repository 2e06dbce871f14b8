package report.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Общие действия отчетов.
 */
public final class StaticMethods {
    private StaticMethods() {
    }

    /**
     * Подпись под таблицей формы: кто ее сформировал, например «Сформировал: Агент, kassa@example.ru».
     * @param userType как пользователь вошел в программу
     */
    @NotNull
    public static String generateSign(@NotNull Object userType, @Nullable String email) {
        // A null or empty email gives only the user type, e.g. «Сформировал: Агент». The user type
        // is printed with toString.
        return "Сформировал: " + userType + (email == null || email.isEmpty() ? "" : ", " + email);
    }
}
