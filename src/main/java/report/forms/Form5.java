/*
 * Turns a list of orders into a cashier-shift sheet. generateData stores the list, then the
 * inherited build calls fillHeader and fillSheet. fillSheet writes a caption row, one fillRow line
 * per ticket, a blank row and one formula totals row per distinct currency. The refund columns
 * depend on the end of the filter period, placed in the form's time zone. The charge and discount
 * flags are fixed to true, and the form's own title is used.
 */
package report.forms;

import excel.enums.EStyle;
import excel.formulas.FormulaSubtotalIf;
import excel.formulas.Formulas;
import excel.wraps.WrapRow;
import excel.wraps.WrapSheet;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Currency;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.PrintOrientation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.enums.EForm;
import report.enums.EHeader;
import report.exceptions.ValidationException;
import report.models.ExcelPeriod;
import report.models.Filter;
import report.utils.DateFormats;

import server.protocol2.common.PaymentMethodObj;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.SeatLocationObj;
import server.protocol2.reporter.TicketObj;

/**
 * Форма 5 - отчет по рабочей смене кассира: строка на каждый билет заказов смены и итоги по валютам.
 * Билет, возвращенный до конца периода (смены), идет в колонки возвратов.
 */
public final class Form5 extends AFormFilter<List<OrderObj>> {
    /** Колонка валюты, по которой считаются итоги. */
    private static final char CURRENCY_COLUMN = 'N';

    /**
     * Passes a null title so build uses the form's own title, and true for both charge and
     * discount, so isCharge and isDiscount are always true here; a null filter or zone still fails
     * in the parent constructor.
     */
    public Form5(@Nullable String sign, @Nullable Filter filter, @Nullable ZoneId zoneId) throws ValidationException {
        super(EForm.FORM_5, null, sign, filter, zoneId, true, true);
    }

    @Override
    protected void fillHeader() {
        // The parent adds every non-null condition first. retainAll on the key-set view then
        // deletes all other entries from the map itself and keeps insertion order, so period
        // precedes period type.
        super.fillHeader();
        // Только период смены: остальные условия у отчета смены — «любые».
        getHeader().keySet().retainAll(EnumSet.of(EHeader.PERIOD, EHeader.PERIOD_TYPE));
    }

    @Override
    protected void fillSheet(@NotNull WrapSheet sheet, @NotNull List<OrderObj> orderList) {
        // An empty list is valid: the sheet gets one text row under the header, and none of the
        // column widths or the landscape orientation below are applied.
        if (orderList.isEmpty()) {
            sheet.createRow().createCell("Продаж за смену нет", EStyle.TEXT);
            return;
        }

        // The letter comments name the columns that fillRow and the totals rows must match cell
        // for cell, since the formulas refer to them by letter.
        sheet.createRow()
                .setHeightInPoints(47.25f)
                .createCell("ID\nзаказа", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//A
                .createCell("ID\nбилета", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//B
                .createCell("Дата продажи", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//C
                .createCell("Представление", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//D
                .createCell("Начало сеанса", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//E
                .createCell("Ценовая категория", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//F
                .createCell("Место", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//G
                .createCell("Способ оплаты", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//H
                .createCell("Кол-во", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//I
                .createCell("Цена", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//J
                .createCell("Скидка", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//K
                .createCell("Сервисный сбор", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//L
                .createCell("Итого", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//M
                .createCell("Валюта", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//N
                .createCell("Кол-во возвратов", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)//O
                .createCell("Сумма возврата", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP);//P

        ExcelPeriod period = getFilter().getPeriod();
        // The period end is a local date-time, so it is pinned to the form's zone to compare with
        // ticket refund instants; with no period, every refunded ticket counts as a refund.
        ZonedDateTime periodEnd = period != null ? ZonedDateTime.of(period.getTo(), getZoneId()) : null;

        // Sorted by currency code, so totals rows come out in alphabetical code order and each
        // currency appears once, however many tickets use it.
        Set<Currency> currencySet = new TreeSet<>(Comparator.comparing(Currency::getCurrencyCode));
        // First ticket row; together with endRow it bounds the rows the totals formulas add up.
        int startRow = sheet.getRowCurrentIndex();
        for (OrderObj order : orderList) {
            for (TicketObj ticket : order.getTicketList()) {
                // A currency is recorded per ticket, not per order, so an order with an empty
                // ticket list adds neither a row nor a totals line.
                currencySet.add(order.getCurrency());
                fillRow(sheet.createRow(), order, ticket, periodEnd);
            }
        }
        // The ticket loop created rows from startRow up to here, so one less than the current
        // index is the last ticket row; with startRow 6 and three tickets, rows 6 to 8 are filled
        // and endRow is 8.
        int endRow = sheet.getRowCurrentIndex() - 1;
        // Leaves one blank row between the ticket rows and the totals.
        sheet.incRowCurrentIndex();

        // Remembers the first totals row for the merge of column A below.
        sheet.setRowRememberIndex();
        for (Currency currency : currencySet) {
            // Each formula adds up one column over only those ticket rows whose column N holds
            // this currency code. The code is wrapped in double quotes so it is a text criterion,
            // for example "EUR".
            Formulas totals = Formulas.createSubtotalIfBundle(CURRENCY_COLUMN, new String[]{"\"" + currency.getCurrencyCode() + "\""},
                    FormulaSubtotalIf.Function.SUM, 'I', 'J', 'K', 'L', 'M', 'O', 'P');
            totals.setRowStart(startRow);
            totals.setRowEnd(endRow);

            WrapRow row = sheet.createRow().createCell("Итого", EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER);
            // Seven styled empty cells fill B to H so that the first formula lands in column I.
            for (int i = 0; i < 7; i++) row.createCell(EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER);//B-H
            // nextFormula is called in the order of the columns passed above: I, J, K, L, M, then
            // O and P. Column N receives the currency itself, so inserting or reordering cells
            // breaks the match.
            row.createCell(totals.nextFormula(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER)//I
                    .createCell(totals.nextFormula(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY)//J
                    .createCell(totals.nextFormula(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY)//K
                    .createCell(totals.nextFormula(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY)//L
                    .createCell(totals.nextFormula(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY)//M
                    .createCell(currency, EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER)//N
                    .createCell(totals.nextFormula(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER)//O
                    .createCell(totals.nextFormula(), EStyle.CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY);//P
        }
        // Merges the Итого cells of column A only when there are two or more totals rows; with a
        // single currency the remembered row is the last row and no one-cell region is made.
        if (sheet.getRowRememberIndex() != sheet.getRowCurrentIndex() - 1) {
            sheet.addMergedRegion(sheet.getRowRememberIndex(), sheet.getRowCurrentIndex() - 1, 0, 0);
        }

        sheet.setColumnPixel(0, 54);
        sheet.setColumnPixel(1, 54);
        sheet.setColumnPixel(2, 110);
        sheet.setColumnPixel(3, 148);
        sheet.setColumnPixel(4, 90);
        sheet.setColumnPixel(5, 108);
        sheet.setColumnPixel(6, 108);
        sheet.setColumnPixel(7, 108);
        for (int column = 8; column <= 15; column++) sheet.setColumnPixel(column, 60);
        sheet.setOrientation(PrintOrientation.LANDSCAPE);
    }

    /**
     * Строка билета. Возврат считается, если билет возвращен (REFUND) не позже конца периода;
     * сумма возврата — итог без сервисного сбора, как в формах 2.4 и 2.6.
     */
    private void fillRow(@NotNull WrapRow row, @NotNull OrderObj order, @NotNull TicketObj ticket, @Nullable ZonedDateTime periodEnd) {
        // A ticket counts as refunded when its status is REFUND and either no period end or no
        // refund date is known, or the refund is not after the end. For a shift ending at 18:00, a
        // refund at 18:00 counts, while one at 18:01 shows zero in O and P.
        boolean refund = ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND
                && (periodEnd == null || ticket.getRefundDate() == null || !ticket.getRefundDate().isAfter(periodEnd));
        // When the order's payment method equals the unknown placeholder, the acquiring's full
        // name is shown instead.
        String paymentMethod = order.getPaymentMethod().equals(PaymentMethodObj.getUnknown())
                ? order.getAcquiring().getFullName()
                : order.getPaymentMethod().getName();
        // Processing time is preferred as the sale time, falling back to the order date; it is
        // shifted to the form's zone before formatting.
        ZonedDateTime saleDate = order.getProcessing() != null ? order.getProcessing() : order.getDate();
        // Tickets without a seat location get an empty Место cell.
        SeatLocationObj seat = ticket.getSeatLocation();

        row.createCell(order.getId(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//A
                .createCell(ticket.getId(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//B
                .createCell(DateFormats.EFormatter.ddMMyyyyHHmmss.format(saleDate.withZoneSameInstant(getZoneId())),
                        EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//C
                .createCell(ticket.getActionEvent().getActionName(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_LEFT_CENTER)//D
                .createCell(DateFormats.formatActionEventShowTime(ticket.getActionEvent().getShowTime()), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//E
                .createCell(ticket.getCategory(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_LEFT_CENTER)//F
                .createCell(seat == null ? "" : seat.getSector() + ", ряд " + seat.getRow() + ", место " + seat.getNumber(),
                        EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_LEFT_CENTER)//G
                .createCell(paymentMethod, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//H
                .createCell(1, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//I
                .createCell(ticket.getPrice(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)//J
                .createCell(ticket.getDiscount(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)//K
                .createCell(ticket.getCharge(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)//L
                .createCell(ticket.getTotalPrice(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)//M
                .createCell(order.getCurrency(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//N
                .createCell(refund ? 1 : 0, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)//O
                .createCell(refund ? ticket.getTotalPrice().subtract(ticket.getCharge()) : BigDecimal.ZERO,
                        EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY);//P
    }

    /**
     * @param orderList заказы смены (GET_ORDER_LIST_1) с билетами
     * @throws ValidationException если списка нет
     */
    @NotNull
    public Form5 generateData(@Nullable List<OrderObj> orderList) throws ValidationException {
        // A null list is rejected here, while an empty one is kept and rendered as the no-sales
        // row; returning this lets callers chain build.
        if (orderList == null) throw ValidationException.absent("Список заказов");
        setData(orderList);
        return this;
    }
}
