/*
 * Builds a landscape spreadsheet of ticket rows for orders sold in the report period, plus
 * refunded tickets from earlier orders, and closes it with one totals row per currency.
 * generateData must run first: it stores an OrderLists pair, and fillSheet reads that pair.
 * fillSheet writes a 27-column header, then a fillRow row for each ticket. It collects the
 * currencies it meets and passes the data-row range to fillTotals. fillTotals writes spreadsheet
 * formulas that sum the data rows by currency. The "Кол-во продаж" flag column is 1 for sold rows
 * and 0 for refund-only rows, and it keeps refund-only rows out of the sale sums.
 */
package report.forms;

import excel.enums.EStyle;
import excel.formulas.FormulaSubtotalIf;
import excel.formulas.FormulaSubtotalMultipleIf;
import excel.formulas.FormulaSumIf;
import excel.formulas.Formulas;
import excel.interfaces.IFormula;
import excel.wraps.WrapRow;
import excel.wraps.WrapSheet;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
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
import server.protocol2.reporter.TicketObj;

/**
 * The type parameter ties the base form's data to OrderLists, which generateData builds and
 * fillSheet receives.
 */
public final class Form26 extends AFormFilter<Form26.OrderLists> {

    @NotNull
    private Filter filter;

    /**
     * A null filter is rejected with a ValidationException after the base constructor has already
     * run, so no Form26 exists without a filter.
     */
    public Form26(@Nullable String sign, @Nullable Filter filter, @Nullable ZoneId zoneId)
            throws ValidationException {
        super(EForm.FORM_26, null, sign, filter, zoneId, true, true);
        if (filter == null)
            throw ValidationException.absent("Фильтр");
        this.filter = filter;
    }

    @Override
    protected void fillHeader() {
        // The base fills the full header first; the entries removed below then no longer appear in
        // this form's header block.
        super.fillHeader();
        getHeader().remove(EHeader.ACTION_EVENT);
        getHeader().remove(EHeader.AGENT);
        getHeader().remove(EHeader.FRONTEND);
        getHeader().remove(EHeader.SYSTEM);
        getHeader().remove(EHeader.GATEWAY);
        getHeader().remove(EHeader.FULL_REPORT);
        getHeader().remove(EHeader.ALL_STATUSES);
        getHeader().remove(EHeader.ORGANIZER);
        getHeader().remove(EHeader.ACTION);
    }

    @Override
    protected void fillSheet(@NotNull WrapSheet sheet, @NotNull OrderLists orderLists) {

        // Both lists are non-null here, because generateData replaces a missing refund list with
        // an empty one.
        List<OrderObj> orderList = orderLists.getOrderList();
        List<OrderObj> refundTicketOrderList = orderLists.getRefundTicketOrderList();

        // With no orders and no refunds the sheet stays empty: no header row, no rows and no totals.
        if (orderList.isEmpty() && refundTicketOrderList.isEmpty())
            return;

        // The 27 header cells fix the column letters that fillTotals uses: N Цена, R Итого, S
        // Валюта, U and V refund sums, W sale count, X refund count.
        sheet.createRow()
                .setHeightInPoints(47.25f)
                .createCell("Касса", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Номер заказа", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Номер билета", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Дата продажи", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Место проведения", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Представление", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Начало сеанса", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Ценовая категория", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Тариф", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Сектор", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Ряд", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Место", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Способ оплаты", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Цена", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Скидка", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Причина скидки", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Сервисный сбор", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Итого", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Валюта", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Дата возврата", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Сумма возврата", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Сумма возврата по номиналу", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Кол-во продаж", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Кол-во возвратов", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Принципал", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("ИНН Принципала", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP)
                .createCell("Штрихкод", EStyle.CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP);

        // This is read right after the header row is created, so the formula range starts at the
        // first data row.
        int subtotalsStartRow = sheet.getRowCurrentIndex();

        // The comparator orders currencies by code and drops duplicates, so each currency gets one
        // totals row, and EUR comes before RUB.
        Set<Currency> currencySet = new TreeSet<>(Comparator.comparing(Currency::getCurrencyCode));

        // reportPeriodEnd is null when the filter has no period; fillRow then treats every refund
        // of a sold ticket as falling in the period.
        ZonedDateTime reportPeriodEnd;
        ExcelPeriod period = getFilter().getPeriod();
        if (period != null) {
            reportPeriodEnd = ZonedDateTime.of(period.getTo(), getZoneId());
        } else {
            reportPeriodEnd = null;
        }

        for (OrderObj order : orderList) {
            for (TicketObj ticket : order.getTicketList()) {
                // The currency is added per ticket, so an order with an empty ticket list adds no
                // currency and no totals row.
                currencySet.add(order.getCurrency());

                // Rows from the main list are marked as sales (W = 1). They get the period end, so
                // a refund dated after it leaves the refund cells empty.
                fillRow(sheet.createRow(), order, ticket, true, reportPeriodEnd);
            }
        }

        // Возвраты по заказам, оформленным раньше первого заказа периода
        OrderObj firstOrderOfPeriod = orderList.isEmpty() ? null : orderList.get(0);
        for (OrderObj refundTicketOrder : refundTicketOrderList) {
            // Only refund orders dated strictly before the first order of the main list are added,
            // so the main list is assumed to be sorted by date ascending; an order on or after
            // that date is expected to be in the main list already and is skipped here to avoid a
            // duplicate row. With no orders in the main list every refund order is added.
            if (firstOrderOfPeriod == null || refundTicketOrder.getDate().isBefore(firstOrderOfPeriod.getDate())) {
                // The currency here is added per order, before the REFUND check, so a totals row
                // appears even if none of the order's tickets is refunded.
                currencySet.add(refundTicketOrder.getCurrency());
                for (TicketObj ticket : refundTicketOrder.getTicketList()) {
                    // Only refunded tickets of earlier orders are written. They are flagged as
                    // non-sales (W = 0) and passed no period end, so their refund cells are always
                    // filled.
                    if (ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND)
                        fillRow(sheet.createRow(), refundTicketOrder, ticket, false, null);
                }
            }
        }

        // The range ends at the last data row written; if only the header exists, endRow is one
        // less than startRow.
        int subtotalsEndRow = sheet.getRowCurrentIndex() - 1;

        // One empty row is left between the data and the totals.
        sheet.incRowCurrentIndex();

        fillTotals(sheet, currencySet, subtotalsStartRow, subtotalsEndRow);

        // Widths are set per column index 0 to 26, one per header cell; for example, venue and
        // action at indexes 4 and 5 get 6 * 24 + 4 = 148 pixels.
        sheet.setColumnPixel(0, 9 * 6);
        sheet.setColumnPixel(1, 9 * 6);
        sheet.setColumnPixel(2, 9 * 6);
        sheet.setColumnPixel(3, 6 * 18 + 2);
        sheet.setColumnPixel(4, 6 * 24 + 4);
        sheet.setColumnPixel(5, 6 * 24 + 4);
        sheet.setColumnPixel(6, 6 * 18);
        sheet.setColumnPixel(7, 6 * 18);
        sheet.setColumnPixel(8, 6 * 18);
        sheet.setColumnPixel(9, 9 * 6);
        sheet.setColumnPixel(10, 9 * 6);
        sheet.setColumnPixel(11, 9 * 6);
        sheet.setColumnPixel(12, 6 * 24 + 1);
        sheet.setColumnPixel(13, 9 * 6);
        sheet.setColumnPixel(14, 9 * 6);
        sheet.setColumnPixel(15, 6 * 18);
        sheet.setColumnPixel(16, 9 * 6);
        sheet.setColumnPixel(17, 9 * 6);
        sheet.setColumnPixel(18, 9 * 6);
        sheet.setColumnPixel(19, 6 * 18 + 2);
        sheet.setColumnPixel(20, 9 * 6);
        sheet.setColumnPixel(21, 9 * 6);
        sheet.setColumnPixel(22, 9 * 6);
        sheet.setColumnPixel(23, 9 * 6);
        sheet.setColumnPixel(24, 6 * 18 + 2);
        sheet.setColumnPixel(25, 9 * 7 + 1);
        sheet.setColumnPixel(26, 9 * 8 + 2);

        sheet.setOrientation(PrintOrientation.LANDSCAPE);
    }

    /**
     * Заполнить строку таблицы данными билета
     * @param salePeriodOrder true, если заказ куплен в период печати формы
     */
    private void fillRow(@NotNull WrapRow row,
                         @NotNull OrderObj order, @NotNull TicketObj ticket,
                         boolean salePeriodOrder,
                         @Nullable ZonedDateTime reportPeriodEnd) {
        // When the order's payment method equals the unknown method, the acquiring's full name is
        // shown in its place.
        String paymentMethod = order.getPaymentMethod().equals(PaymentMethodObj.getUnknown())
                ? order.getAcquiring().getFullName()
                : order.getPaymentMethod().getName();

        // A refund counts for this report when there is no period end, or when the ticket has a
        // refund date that is not after that end. A refund one second past the end therefore shows
        // no refund date or amounts, and X is 0.
        boolean salePeriodRefund = reportPeriodEnd == null || (
                ticket.getRefundDate() != null
                && !ticket.getRefundDate().isAfter(reportPeriodEnd));

        String refundDateStr;
        if (ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND && salePeriodRefund) {
            // This check can only fail when reportPeriodEnd is null, because otherwise
            // salePeriodRefund already requires a refund date. A REFUND ticket without a date is
            // treated as a broken invariant.
            if (ticket.getRefundDate() == null) throw new IllegalStateException();
            refundDateStr = ticket.getRefundDate().format(DateFormats.zonedDateTimeFormatter);
        } else {
            refundDateStr = "";
        }

        // The cells follow the header's column order exactly; adding or moving a cell shifts every
        // column letter that fillTotals relies on.
        row.createCell("TICKETHUB", EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getOrderId(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getId(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(order.getDate().format(DateFormats.zonedDateTimeFormatter), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getActionEvent().getVenueName(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_LEFT_CENTER)
                .createCell(ticket.getActionEvent().getActionName(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_LEFT_CENTER)
                .createCell(DateFormats.formatActionEventShowTime(ticket.getActionEvent().getShowTime()), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getCategory(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_LEFT_CENTER)
                .createCell(ticket.getTariff(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getSeatLocation() == null ? "" : ticket.getSeatLocation().getSector(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getSeatLocation() == null ? "" : ticket.getSeatLocation().getRow(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getSeatLocation() == null ? "" : ticket.getSeatLocation().getNumber(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(paymentMethod, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getPrice(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                .createCell(ticket.getDiscount(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                .createCell(ticket.getDiscountReason(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getCharge(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                .createCell(ticket.getTotalPrice(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                .createCell(order.getCurrency(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(refundDateStr, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell((ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND && salePeriodRefund) ? ticket.getTotalPrice().subtract(ticket.getCharge()) : "", EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                .createCell((ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND && salePeriodRefund) ? ticket.getPrice() : "", EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY)
                .createCell(salePeriodOrder?1:0, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell((ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND && salePeriodRefund)?1:0, EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getActionEvent().getActionLegalOwner(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getActionEvent().getActionLegalOwnerInn(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER)
                .createCell(ticket.getBarcode(), EStyle.CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER);
    }

    /**
     * Writes one totals row for each currency. Each row sums the data rows from startRow to endRow
     * that carry that currency's code in column S.
     */
    private void fillTotals(@NotNull WrapSheet sheet,
                            @NotNull Set<Currency> currencySet,
                            int startRow, int endRow) {
        // The first totals row is remembered so that column A can be merged across all totals rows
        // after the loop.
        sheet.setRowRememberIndex();

        for (Currency currency : currencySet) {
            // The code is wrapped in quotes so the formula compares column S as text; the sale
            // filter 1 is left unquoted and matches the numeric flag in W.
            String[] currencyFilter = { "\"" + currency.getCurrencyCode() + "\"" };
            String[] saleFilter = { "1" };

            // Price (N) and total (R) are summed only over rows where W is 1 and S is this
            // currency. Refund-only rows from earlier orders stay out of the sale sums.
            Formulas formulaSubtotalIfs = Formulas.createSubtotalMultipleIfBundle(
                    new char[] {  'W',           'S' },
                    new String[][] {
                            saleFilter,   //W - Кол-во продаж
                            currencyFilter}, //S - Валюта
                    FormulaSubtotalMultipleIf.Function.SUM,
                    'N', 'R');//N - Цена; R - Итого

            // The refund amounts, nominal refunds and both counts (U, V, W, X) are summed over
            // every row of this currency. These totals include refund-only rows, whose W of 0 adds
            // nothing to the sale count.
            Formulas formulaSubtotals = Formulas.createSubtotalIfBundle(
                    'S',
                    currencyFilter,
                    FormulaSubtotalIf.Function.SUM,
                    'U', 'V', 'W', 'X'
                    //U - Сумма возврата
                    //V - Сумма возврата по номиналу
                    //W - Количество продаж
                    //X - Количество возвратов
            );

            // Both bundles share the data-row range computed in fillSheet; the totals rows and the
            // blank row above them lie outside it.
            formulaSubtotalIfs.setRowStart(startRow);
            formulaSubtotals.setRowStart(startRow);
            formulaSubtotalIfs.setRowEnd(endRow);
            formulaSubtotals.setRowEnd(endRow);

            // The totals row must also be 27 cells, so that each formula sits under its column.
            WrapRow row = sheet.createRow()
                    .createCell("Итого", EStyle.SMALL_BOLD_216);
            // Twelve empty cells fill B to M, so the first formula lands in N.
            for (int i = 0; i < 12; ++i)
                row.createCell(EStyle.SMALL_BOLD_216);
            // nextFormula hands out the bundle's formulas in the order the columns were given: N
            // first, then R.
            row
                    .createCell(formulaSubtotalIfs.nextFormula(), EStyle.SMALL_BOLD_216_MONEY);//N - Цена

            // Three empty cells fill O to Q, so the next formula lands in R.
            for (int i = 0; i < 3; ++i) row.createCell(EStyle.SMALL_BOLD_216);

            row
                    .createCell(formulaSubtotalIfs.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)    //R - Итого
                    .createCell(currency, EStyle.SMALL_BOLD_216)
                    .createCell(EStyle.SMALL_BOLD_216)

                    .createCell(formulaSubtotals.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)    //U - Сумма возврата
                    .createCell(formulaSubtotals.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)    //V - Сумма возврата по номиналу
                    .createCell(formulaSubtotals.nextFormula(), EStyle.SMALL_BOLD_216)  //W - Количество продаж
                    .createCell(formulaSubtotals.nextFormula(), EStyle.SMALL_BOLD_216)  //X - Количество возвратов

                    .createCell(EStyle.SMALL_BOLD_216)
                    .createCell(EStyle.SMALL_BOLD_216)
                    .createCell(EStyle.SMALL_BOLD_216);
        }

        // Column A is merged only when there are at least two totals rows. With a single currency,
        // the remembered row equals the last row, and no merge is made.
        if (sheet.getRowRememberIndex() != sheet.getRowCurrentIndex() - 1)
            sheet.addMergedRegion(sheet.getRowRememberIndex(), sheet.getRowCurrentIndex() - 1, 0, 0);
    }

    @NotNull
    private IFormula createFormulaSumIf(char conditionColumn, @NotNull String cellValueFilter, char sumColumn, int rowStart, int rowEnd) {
        FormulaSumIf formulaSumIf = new FormulaSumIf(conditionColumn, cellValueFilter, sumColumn);
        formulaSumIf.setRowStart(rowStart);
        formulaSumIf.setRowEnd(rowEnd);
        return formulaSumIf;
    }

    @NotNull
    public Form26 generateData(@Nullable List<OrderObj> orderList, @Nullable List<OrderObj> refundTicketOrderList)
            throws ValidationException {
        if (orderList == null)
            throw ValidationException.absent("Список заказов");

        setData(new OrderLists(orderList,
                refundTicketOrderList == null ? Collections.emptyList() : refundTicketOrderList));

        return this;
    }

    //region class OrderLists

    public static class OrderLists {

        @NotNull
        private final List<OrderObj> orderList;
        @NotNull
        private final List<OrderObj> refundTicketOrderList;

        public OrderLists(@NotNull List<OrderObj> orderList, @NotNull List<OrderObj> refundTicketOrderList) {
            this.orderList = orderList;
            this.refundTicketOrderList = refundTicketOrderList;
        }

        @NotNull
        public List<OrderObj> getOrderList() {
            return orderList;
        }

        @NotNull
        public List<OrderObj> getRefundTicketOrderList() {
            return refundTicketOrderList;
        }
    }

    //endregion
}
