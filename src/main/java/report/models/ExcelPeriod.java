/*
 * Keeps a report period as two zone-less local date-times. Form5 pins the end to the form's zone
 * to compare refund times, and the two bounds are not compared with each other.
 */
package report.models;

import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * Период отчета в часовом поясе формы, обе границы включительно.
 */
public final class ExcelPeriod {
    @NotNull
    private final LocalDateTime from;
    @NotNull
    private final LocalDateTime to;

    public ExcelPeriod(@NotNull LocalDateTime from, @NotNull LocalDateTime to) {
        this.from = from;
        this.to = to;
    }

    @NotNull
    public LocalDateTime getFrom() {
        return from;
    }

    @NotNull
    public LocalDateTime getTo() {
        return to;
    }
}
