/*
 * Builds a spreadsheet register of tickets from a list of orders. Each ticket becomes one row
 * holding its order ID, ticket ID, a count of 1, category, price, discount and the order's
 * currency code. Below the ticket rows, one totals row per distinct currency holds SUMIF formulas
 * over those rows. The constructor requires a filter, which fillHeader uses to replace many
 * inherited header entries with a legal owner and a service line. generateData must get a non-null
 * list, which it hands to setData.
 */
package report.forms;

import excel.enums.EStyle;
import excel.formulas.FormulaSumIf;
import excel.interfaces.IFormula;
import excel.wraps.WrapRow;
import excel.wraps.WrapSheet;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.enums.EForm;
import report.enums.EHeader;
import report.exceptions.ValidationException;
import report.models.Filter;

import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.TicketObj;

/**
 * Форма 2.5 - реестр билетов по заказам с итогами по валютам.
 */
public final class Form25 extends AFormFilter<List<OrderObj>> {
    /** Фильтр. */
    @NotNull
    private Filter filter;

    /**
     * Конструктор.
     * @param filter   фильтр
     * @param timeZone таймзона
     * @throws ValidationException Ошибка валидации.
     */
    public Form25(final @Nullable Filter filter, final @Nullable ZoneId timeZone) throws ValidationException {
        // Java requires the super call to come first, so the filter reaches the base constructor
        // before the null check below. The check still guarantees the non-null field that
        // fillHeader relies on.
        super(EForm.FORM_25, null, null, filter, timeZone, false, false);
        if (filter == null) {
            throw ValidationException.absent("Фильтр");
        }
        this.filter = filter;
    }

    /** {@inheritDoc} */
    @Override
    protected void fillHeader() {
        super.fillHeader();
        // These inherited header entries are dropped before the two entries specific to this form
        // are added at the end.
        getHeader().remove(EHeader.ACQUIRING);
        getHeader().remove(EHeader.ACTION_EVENT);
        getHeader().remove(EHeader.AGENT);
        getHeader().remove(EHeader.FRONTEND);
        getHeader().remove(EHeader.SYSTEM);
        getHeader().remove(EHeader.GATEWAY);
        getHeader().remove(EHeader.FULL_REPORT);
        getHeader().remove(EHeader.ALL_STATUSES);
        getHeader().remove(EHeader.PERIOD_TYPE);
        getHeader().remove(EHeader.ORGANIZER);
        getHeader().remove(EHeader.ACTION);
        // If the action name matches "любое" in any letter case, the header shows "любая";
        // otherwise it shows the action's own name. getOrganizer and getAction must return
        // non-null objects here.
        getHeader().add(EHeader.ACTION_LEGAL_OWNER, filter.getOrganizer().getName())
                   .add(EHeader.SERVICE, filter.getAction().getName()
                       .equalsIgnoreCase("любое") ? "любая" : filter.getAction().getName());
    }

    /** {@inheritDoc} */
    @Override
    protected void fillSheet(final @NotNull WrapSheet sheet, final @NotNull List<OrderObj> orderList) {
        // An empty list leaves the sheet with no table header and no totals.
        if (orderList.isEmpty()) {
            return;
        }

        /* Создание заголовка таблицы с данными. */
        sheet.createRow()
             .setHeightInPoints(47.25f)
             .createCell("ID\nзаказа", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
             .createCell("ID\nквитанции", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
             .createCell("Кол-во\n", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
             .createCell("Категория", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
             .createCell("Цена", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
             .createCell("Скидка", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
             .createCell("Валюта", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP);
        // Column G is the seventh column, where each ticket row writes its currency code, so every
        // SUMIF condition is checked against it.
        char currencyColumn = 'G';

        /* Заполнение данными из списка заказов. */
        List<Currency> currencyList = new ArrayList<>();
        // This index is captured right after the header row is created, so it marks the first
        // ticket row and starts every SUMIF range.
        int rowSumStartNum = sheet.getRowCurrentIndex();
        for (OrderObj order : orderList) {
            Currency currency = order.getCurrency();
            // Each ticket gets its own row with a count of 1, so summing column C counts tickets.
            // An order with no tickets adds no rows, and its currency is not recorded.
            for (TicketObj ticket : order.getTicketList()) {
                sheet.createRow()
                     .createCell(ticket.getOrderId(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                     .createCell(ticket.getId(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                     .createCell(1, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                     .createCell(ticket.getCategory(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_JUSTIFY_CENTER)
                     .createCell(ticket.getPrice(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                     .createCell(ticket.getDiscount(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                     .createCell(currency.getCurrencyCode(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER);
                // Currencies are kept in first-seen order without duplicates. For example, orders
                // in RUB, USD and RUB give [RUB, USD], and the totals rows appear in that order.
                if (!currencyList.contains(currency)) {
                    currencyList.add(currency);
                }
            }
        }

        /* Создание строк итогов по каждой валюте. */
        List<IFormula> ticketCountFormulaList = new ArrayList<>(currencyList.size());
        List<IFormula> priceSumFormulaList = new ArrayList<>(currencyList.size());
        List<IFormula> discountSumFormulaList = new ArrayList<>(currencyList.size());
        for (Currency currency : currencyList) {
            // The range ends one row before the current index, which is the last ticket row. The
            // formulas are built before the index is advanced below. Column C holds counts, E
            // prices and F discounts.
            ticketCountFormulaList.add(createFormulaSumIf(currencyColumn, currency.getCurrencyCode(), 'C', rowSumStartNum, sheet.getRowCurrentIndex() - 1));
            priceSumFormulaList.add(createFormulaSumIf(currencyColumn, currency.getCurrencyCode(), 'E', rowSumStartNum, sheet.getRowCurrentIndex() - 1));
            discountSumFormulaList.add(createFormulaSumIf(currencyColumn, currency.getCurrencyCode(), 'F', rowSumStartNum, sheet.getRowCurrentIndex() - 1));
        }
        // Skipping one row leaves a blank line between the ticket rows and the totals.
        sheet.incRowCurrentIndex();
        // Only the first totals row carries the "Итого" label in column B; later rows get an empty
        // styled cell there.
        boolean once = true;
        for (int i = 0; i < currencyList.size(); i++) {
            // The first cell of each totals row is left empty, under the order ID column.
            WrapRow sumRow = sheet.createRow().createCell(EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER);
            if (once) {
                sumRow.createCell("Итого", EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER);
                once = false;
            } else {
                sumRow.createCell(EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER);
            }
            // Column D (category) stays empty, so the count, price, discount and currency cells
            // line up with header columns C, E, F and G.
            sumRow.createCell(ticketCountFormulaList.get(i), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER)
                  .createCell(EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER)
                  .createCell(priceSumFormulaList.get(i), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY)
                  .createCell(discountSumFormulaList.get(i), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY)
                  .createCell(currencyList.get(i).getCurrencyCode(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER);
        }

        // Widths are set for columns A through H. Column D at 145 pixels is wider because it holds
        // category text.
        sheet.setColumnPixel(0, 54);
        sheet.setColumnPixel(1, 54);
        sheet.setColumnPixel(2, 54);
        sheet.setColumnPixel(3, 145);
        sheet.setColumnPixel(4, 54);
        sheet.setColumnPixel(5, 54);
        sheet.setColumnPixel(6, 54);
        sheet.setColumnPixel(7, 54);
    }

    /**
     * Создание формулы SumIf.
     * @param conditionColumn  колонка условия применения действия
     * @param cellValueFilter  фильтр значения в ячейке
     * @param sumColumn        колонка действия (сумма)
     * @param rowStart         начало
     * @param rowEnd           окончание
     * @return формула
     */
    private @NotNull IFormula createFormulaSumIf(final char conditionColumn, final @NotNull String cellValueFilter, final char sumColumn, final int rowStart, final int rowEnd) {
        // The formula takes its condition column, match value and sum column here, and its row
        // range is set afterwards.
        FormulaSumIf formulaSumIf = new FormulaSumIf(conditionColumn, cellValueFilter, sumColumn);
        formulaSumIf.setRowStart(rowStart);
        formulaSumIf.setRowEnd(rowEnd);
        return formulaSumIf;
    }

    /**
     * Генерация и проверка данных для формирования.
     * @param orderList список заказов
     * @return форма 2.5
     * @throws ValidationException Ошибка валидации.
     */
    public @NotNull Form25 generateData(final @Nullable List<OrderObj> orderList) throws ValidationException {
        // A null list is rejected; an empty list is accepted, and fillSheet then writes nothing.
        if (orderList == null) {
            throw ValidationException.absent("Список заказов");
        }
        // Returning this lets the call be chained right after construction.
        setData(orderList);
        return this;
    }
}
