/*
 * Turns date-time values into display text through a few fixed patterns, with an enum holding one
 * prebuilt formatter per pattern and a helper that picks the dotted day-month-year-with-minutes
 * pattern.
 */
package report.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class DateFormats {
    /**
     * The zzz field prints a zone name, so the value formatted must carry a zone.
     */
    public static final DateTimeFormatter zonedDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss zzz");

    private DateFormats() {
    }

    @NotNull
    public static String formatActionEventShowTime(@Nullable LocalDateTime localDateTime) {
        // A null value yields an empty string; otherwise prints two-digit day and month,
        // dot-separated, then 24-hour time.
        return EFormatter.ddMMyyyyHHmm.format(localDateTime);
    }

    public enum EFormatter {
        HHmm("HH:mm"),
        ddMMyyyy("dd.MM.yyyy"),
        ddMMyyyyHHmm("dd.MM.yyyy HH:mm"),
        ddMMyyyyHHmmss("dd.MM.yyyy HH:mm:ss"),
        ;

        @NotNull
        private final DateTimeFormatter formatter;

        /**
         * Each formatter is built once when the enum initialises and then reused;
         * DateTimeFormatter is immutable, so sharing it is fine.
         */
        EFormatter(@NotNull String pattern) {
            formatter = DateTimeFormatter.ofPattern(pattern);
        }

        @NotNull
        public String format(@Nullable TemporalAccessor temporalAccessor) {
            // Null becomes an empty string, keeping the non-null return contract.
            return temporalAccessor != null ? formatter.format(temporalAccessor) : "";
        }

    }
}
