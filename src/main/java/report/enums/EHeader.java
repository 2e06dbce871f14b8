/*
 * Fixed labels for the header lines written above a form table, each shown by AFormFilter.build as
 * label, colon and value. Header order follows insertion into the form's header map, not the order
 * of these constants, and a form may remove lines after they are filled.
 */
package report.enums;

import org.jetbrains.annotations.NotNull;

/**
 * Строки шапки формы над таблицей: условия, по которым она построена.
 */
public enum EHeader {
    PERIOD("Период"),
    PERIOD_TYPE("Тип периода"),
    SYSTEM("Система"),
    ORGANIZER("Организатор"),
    ACTION_LEGAL_OWNER("Правообладатель"),
    CITY("Город"),
    VENUE("Место проведения"),
    ACTION("Представление"),
    SERVICE("Услуга"),
    ACTION_EVENT("Сеанс"),
    AGENT("Агент"),
    FRONTEND("Интерфейс"),
    ACQUIRING("Эквайринг"),
    GATEWAY("ВБС"),
    FULL_REPORT("Полный отчет"),
    ALL_STATUSES("Все статусы"),
    CHARGE("С сервисным сбором"),
    DISCOUNT("С учетом скидки");

    @NotNull
    private final String title;

    EHeader(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getTitle() {
        return title;
    }
}
