package report.reporter.enums;

import org.jetbrains.annotations.NotNull;

/**
 * По какой дате заказы попадают в период отчета.
 */
public enum EPeriodType {
    /**
     * The title follows «Тип периода: » in the header line.
     */
    SALES("по дате продажи");

    @NotNull
    private final String title;

    EPeriodType(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getTitle() {
        return title;
    }
}
