/*
 * Lists the report forms, each pairing a form number, also used as the sheet name, with a
 * description; getTitle joins them for the line above the table.
 */
package report.enums;

import org.jetbrains.annotations.NotNull;

/**
 * Формы отчетов.
 */
public enum EForm {
    FORM_5("Форма 5", "Отчет по рабочей смене кассира"),
    FORM_24("Форма 2.4", "Реестр проданных и возвращенных билетов с данными поставщиков и эквайринга"),
    FORM_25("Форма 2.5", "Реестр билетов по заказам"),
    FORM_26("Форма 2.6", "Реестр продаж и возвратов билетов"),
    FORM_27("Форма 2.7", "Продажи и возвраты по агентам и интерфейсам");

    @NotNull
    private final String name;
    @NotNull
    private final String title;

    EForm(@NotNull String name, @NotNull String title) {
        this.name = name;
        this.title = title;
    }

    /** Номер формы, он же имя листа: «Форма 2.4». */
    @NotNull
    public String getName() {
        return name;
    }

    /** Заголовок над таблицей: «Форма 2.4. Реестр ...». */
    @NotNull
    public String getTitle() {
        // For FORM_5 this gives «Форма 5. Отчет по рабочей смене кассира».
        return name + ". " + title;
    }
}
