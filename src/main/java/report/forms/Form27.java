/*
 * Builds a spreadsheet report of sold and refunded tickets, grouped by agent, then by frontend,
 * then by currency. generateData sorts the sold orders and the optional refund orders into agent,
 * frontend and currency buckets through splitOrders. It then reduces each bucket to one
 * FrontendInfo row of counts and sums and stores the AgentInfo list with setData. fillSheet writes
 * a header, one row per frontend and currency, per-agent total rows for each currency and a final
 * block of totals across all agents. The charge and discount flags decide how a sold ticket's
 * amount is computed and are also written into the report header.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.enums.EForm;
import report.enums.EHeader;
import report.exceptions.ValidationException;
import report.models.Filter;
import report.utils.Comparators;
import report.utils.SortedMap;

import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.RAgent;
import server.protocol2.reporter.RFrontend;
import server.protocol2.reporter.TicketObj;

public final class Form27 extends AFormFilter<List<Form27.AgentInfo>> {
    public Form27(@Nullable String sign, @Nullable Filter filter, @Nullable ZoneId zoneId, @Nullable Boolean charge, @Nullable Boolean discount) throws ValidationException {
        super(EForm.FORM_27, null, sign, filter, zoneId, charge, discount);
    }

    @Override
    protected void fillHeader() {
        super.fillHeader();
        // Both flags go into the header because they change what every sum in the sheet means.
        getHeader().add(EHeader.CHARGE, isCharge()).add(EHeader.DISCOUNT, isDiscount());
    }

    @Override
    protected void fillSheet(@NotNull WrapSheet sheet, @NotNull List<AgentInfo> agentInfoList) {
        // With no agents the sheet stays completely empty, with not even the header row.
        if (agentInfoList.isEmpty()) {
            return;
        }

        sheet.createRow()
                .setHeightInPoints(47.25f)
                .createCell("Агент", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("FID", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("Кол-во проданных билетов", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("Сумма проданных билетов", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("Количество возвращенных билетов", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("Сумма возвращенных билетов", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("Кол-во билетов (проданные минус возвращенные)", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("Сумма (проданные минус возвращенные)", EStyle.NORMAL_JUSTIFY_TOP)
                .createCell("Валюта", EStyle.NORMAL_JUSTIFY_TOP);

        // Collects the currencies of all agents for the final totals; ordering by ISO code keeps
        // the total rows in a stable alphabetical order.
        Set<Currency> currencySet = new TreeSet<>(Comparator.comparing(Currency::getCurrencyCode));
        // First data row of the first agent; the formulas for the totals across all agents start
        // here.
        int subtotalsAgentsStartRow = sheet.getRowCurrentIndex();
        for (AgentInfo agentInfo : agentInfoList) {
            // Remembers the agent's first row so that column A can be merged over all of its rows.
            sheet.setRowRememberIndex();

            Set<Currency> agentCurrencySet = new TreeSet<>(Comparator.comparing(Currency::getCurrencyCode));
            int subtotalsAgentStartRow = sheet.getRowCurrentIndex();
            for (FrontendInfo frontendInfo : agentInfo.frontendInfoList) {
                agentCurrencySet.add(frontendInfo.currency);

                // The agent name is written on every row and then hidden by the merge below.
                sheet.createRow()
                        .createCell(agentInfo.name, EStyle.BOLD_242_LEFT_TOP)
                        .createCell(frontendInfo.name, EStyle.NORMAL_242)
                        .createCell(frontendInfo.countTicketSold, EStyle.NORMAL_242)
                        .createCell(frontendInfo.sumTicketSold, EStyle.NORMAL_242)
                        .createCell(frontendInfo.countTicketRefund, EStyle.NORMAL_242)
                        .createCell(frontendInfo.sumTicketRefund, EStyle.NORMAL_242)
                        .createCell(frontendInfo.countTicketTotal, EStyle.NORMAL_242)
                        .createCell(frontendInfo.getSumTicketTotal(), EStyle.NORMAL_242_MONEY)
                        .createCell(frontendInfo.currency, EStyle.NORMAL_242);
            }
            currencySet.addAll(agentCurrencySet);

            // Last data row of this agent, taken before its total rows are appended.
            int subtotalsAgentEndRow = sheet.getRowCurrentIndex() - 1;
            // A single row, where the remembered index equals the current index minus one, is left
            // unmerged.
            if (sheet.getRowRememberIndex() != sheet.getRowCurrentIndex() - 1) {
                sheet.addMergedRegion(sheet.getRowRememberIndex(), sheet.getRowCurrentIndex() - 1, 0, 0);
            }

            // Writes one total row per currency this agent sold or refunded in, summing only this
            // agent's rows.
            fillTotals(sheet, agentCurrencySet, subtotalsAgentStartRow, subtotalsAgentEndRow, "Итого", false);

            // Leaves one blank row between agents.
            sheet.incRowCurrentIndex();
        }
        // Minus two skips the blank row after the last agent and lands on its last total row. For
        // example, one agent with data rows 1 and 2 and a total row 3 leaves the current index at
        // 5, and 5 − 2 = 3.
        int subtotalsAgentsEndRow = sheet.getRowCurrentIndex() - 2;

        // The totals across all agents use the same formulas over the whole range, with a darker
        // style.
        fillTotals(sheet, currencySet, subtotalsAgentsStartRow, subtotalsAgentsEndRow, "Итого по всем агентам", true);

        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        sheet.setColumnWidth(2, 2300);
        sheet.setColumnWidth(3, 5500);
        sheet.setColumnWidth(4, 2800);
        sheet.setColumnWidth(5, 5500);
        sheet.setColumnWidth(6, 4000);
        sheet.setColumnWidth(7, 5500);
        sheet.autoSizeColumn(8);
    }

    @NotNull
    public Form27 generateData(@Nullable List<OrderObj> orderList, @Nullable List<OrderObj> refundTicketOrderList) throws ValidationException {
        // Sold orders are required; the refund list may be null or empty.
        if (orderList == null) {
            throw ValidationException.absent("Список заказов");
        }

        // Agents are keyed and ordered by name, and frontends inside them by name through
        // splitOrders. The entrySorted loops below follow that order.
        SortedMap<RAgent, SortedMap<RFrontend, OrderInfo>> agentMap = new SortedMap<>(Comparators.AGENT_BY_NAME);
        splitOrders(false, orderList, agentMap);

        ZonedDateTime periodFrom;
        // Refund orders need a period in the filter. Without one the code throws
        // IllegalStateException, not ValidationException.
        if (refundTicketOrderList == null || refundTicketOrderList.isEmpty()) {
            periodFrom = null;
        } else {
            splitOrders(true, refundTicketOrderList, agentMap);

            if (getFilter().getPeriod() == null) {
                throw new IllegalStateException();
            }
            periodFrom = ZonedDateTime.of(getFilter().getPeriod().getFrom(), getZoneId());
        }

        List<AgentInfo> result = new ArrayList<>();
        for (Map.Entry<RAgent, SortedMap<RFrontend, OrderInfo>> agentEntry : agentMap.entrySorted()) {
            List<FrontendInfo> frontendInfoList = new ArrayList<>();

            for (Map.Entry<RFrontend, OrderInfo> frontendEntry : agentEntry.getValue().entrySorted()) {

                // Currencies come out in code order because of the TreeMap comparator in
                // OrderInfo.
                for (Map.Entry<Currency, List<OrderObj>> currencyEntry : frontendEntry.getValue().currencyOrderMap.entrySet()) {

                    int countTicketSold = 0;
                    int countTicketRefund = 0;
                    BigDecimal sumTicketSold = BigDecimal.ZERO;
                    BigDecimal sumTicketRefund = BigDecimal.ZERO;

                    for (OrderObj order : currencyEntry.getValue()) {
                        for (TicketObj ticket : order.getTicketList()) {
                            // Every ticket of a sold order counts as sold, whatever its holder
                            // status.
                            countTicketSold++;
                            BigDecimal ticketSum;
                            // With price 100, discount 10 and charge 5: both flags use
                            // getTotalPrice as given, discount only gives 90, charge only gives
                            // 105, and neither gives 100.
                            if (isDiscount() && isCharge()) {
                                ticketSum = ticket.getTotalPrice();
                            } else if (isDiscount()) {
                                ticketSum = ticket.getPrice().subtract(ticket.getDiscount());
                            } else if (isCharge()) {
                                ticketSum = ticket.getPrice().add(ticket.getCharge());
                            } else {
                                ticketSum = ticket.getPrice();
                            }
                            sumTicketSold = sumTicketSold.add(ticketSum);
                        }
                    }

                    // Every currency of the frontend's sales or refunds is visited here, as
                    // splitOrders gives a refund currency an empty list of sold orders.
                    // computeIfAbsent also adds an empty list to the map for a currency with no
                    // refunds.
                    for (OrderObj order : frontendEntry.getValue().currencyRefundTicketOrderMap.computeIfAbsent(currencyEntry.getKey(), k -> new ArrayList<>())) {
                        for (TicketObj ticket : order.getTicketList()) {
                            // Only tickets marked REFUND count. The refunded amount never adds the
                            // charge: price 100 and discount 10 give 90 with the discount flag,
                            // and 100 without it.
                            if (ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND) {
                                countTicketRefund++;
                                sumTicketRefund = sumTicketRefund.add(isDiscount() ?
                                        ticket.getPrice().subtract(ticket.getDiscount()) :
                                        ticket.getPrice());
                            }
                        }
                    }

                    // One row per frontend and currency, so a frontend that sold in two currencies
                    // gets two rows with the same name.
                    frontendInfoList.add(new FrontendInfo(frontendEntry.getKey().getName(),
                            countTicketSold,
                            countTicketRefund,
                            sumTicketSold,
                            sumTicketRefund,
                            currencyEntry.getKey()));
                }
            }

            result.add(new AgentInfo(agentEntry.getKey().getName(),
                    frontendInfoList));
        }

        // The stored list is what fillSheet later receives; returning this allows chained calls.
        setData(result);

        return this;
    }

    /**
     * Buckets each order by agent, frontend and currency. The flag picks the refund map or the
     * sold map.
     */
    private static void splitOrders(boolean refundTicketOrders, @NotNull List<OrderObj> orderList, SortedMap<RAgent, SortedMap<RFrontend, OrderInfo>> agentMap) {
        for (OrderObj order : orderList) {
            // Sold and refund orders go into the same agent/frontend maps, so an agent or frontend
            // that appears only in refunds still gets an entry and its rows.
            SortedMap<RFrontend, OrderInfo> frontendMap = agentMap.computeIfAbsent(order.getAgent(), k -> new SortedMap<>(Comparators.FRONTEND_BY_NAME));

            OrderInfo orderInfo = frontendMap.computeIfAbsent(order.getFrontend(), k -> new OrderInfo());

            if (refundTicketOrders) {
                List<OrderObj> orders = orderInfo.currencyRefundTicketOrderMap.computeIfAbsent(order.getCurrency(), k -> new ArrayList<>());
                orders.add(order);
                // A refund currency with no sales still gets its row, with no tickets sold.
                orderInfo.currencyOrderMap.computeIfAbsent(order.getCurrency(), k -> new ArrayList<>());
            } else {
                List<OrderObj> orders = orderInfo.currencyOrderMap.computeIfAbsent(order.getCurrency(), k -> new ArrayList<>());
                orders.add(order);
            }
        }
    }

    /**
     * Appends one total row per currency from the current row onward, then merges column A over
     * those rows. startRow and endRow bound the rows the formulas cover.
     */
    private void fillTotals(@NotNull WrapSheet sheet,
                            @NotNull Set<Currency> currencySet,
                            int startRow,
                            int endRow,
                            @NotNull String totalName,
                            boolean totalAgentStyle) {
        final char currencyColumn = 'I';

        sheet.setRowRememberIndex();

        for (Currency currency : currencySet) {

            // The code is wrapped in double quotes so that it appears as a text value inside the
            // formula.
            String[] currencyFilter = {"\"" + currency.getCurrencyCode() + "\""};
            Formulas formulaSubtotalsAgent = Formulas.createSubtotalIfBundle(currencyColumn, currencyFilter, FormulaSubtotalIf.Function.SUM,
                    'C',
                    'D',
                    'E',
                    'F',
                    'G',
                    'H');

            // The same row range applies to all six formulas of the bundle.
            formulaSubtotalsAgent.setRowStart(startRow);
            formulaSubtotalsAgent.setRowEnd(endRow);

            // Column B of a total row is an empty styled cell because totals have no frontend.
            WrapRow row = sheet.createRow()
                    .createCell(totalName, totalAgentStyle ? EStyle.BOLD_191_LEFT_TOP : EStyle.BOLD_216_LEFT_TOP)
                    .createCell(totalAgentStyle ? EStyle.BOLD_191 : EStyle.BOLD_216);

            // Three pairs in order: sold, refunded, net. Each nextFormula call takes the next of
            // columns C to H. The count cell gets plain style and the sum cell gets money style.
            for (int i = 0; i < 3; i++) {
                row.createCell(formulaSubtotalsAgent.nextFormula(), totalAgentStyle ? EStyle.BOLD_191 : EStyle.BOLD_216)
                        .createCell(formulaSubtotalsAgent.nextFormula(), totalAgentStyle ? EStyle.BOLD_191_MONEY : EStyle.BOLD_216_MONEY);
            }
            // The currency goes in column I, the same column the formulas filter on.
            row.createCell(currency, totalAgentStyle ? EStyle.BOLD_191 : EStyle.BOLD_216);
        }
        // Same merge rule as for agent rows: nothing is merged when there is only one currency
        // row.
        if (sheet.getRowRememberIndex() != sheet.getRowCurrentIndex() - 1) {
            sheet.addMergedRegion(sheet.getRowRememberIndex(), sheet.getRowCurrentIndex() - 1, 0, 0);
        }
    }

    /**
     * Orders of one frontend, split by currency into sold and refund lists, both ordered by
     * currency code. After splitOrders, every refund currency also has a key in the sold map.
     */
    private static final class OrderInfo {
        @NotNull
        private final Map<Currency, List<OrderObj>> currencyOrderMap = new TreeMap<>(Comparator.comparing(Currency::getCurrencyCode));
        @NotNull
        private final Map<Currency, List<OrderObj>> currencyRefundTicketOrderMap = new TreeMap<>(Comparator.comparing(Currency::getCurrencyCode));
    }

    /**
     * One agent's name and its frontend rows, in name order and then currency order.
     */
    protected final static class AgentInfo {
        @NotNull
        private final String name;
        @NotNull
        private final List<FrontendInfo> frontendInfoList;

        private AgentInfo(@NotNull String name, @NotNull List<FrontendInfo> frontendInfoList) {
            this.name = name;
            this.frontendInfoList = frontendInfoList;
        }
    }

    /**
     * One data row of the sheet: the counts and sums for one frontend in one currency.
     */
    private final static class FrontendInfo {
        @NotNull
        private final String name;
        private final int countTicketSold;
        private final int countTicketRefund;
        private final int countTicketTotal;
        @NotNull
        private final BigDecimal sumTicketSold;
        @NotNull
        private final BigDecimal sumTicketRefund;
        @NotNull
        private final Currency currency;

        private FrontendInfo(@NotNull String name,
                             int countTicketSold,
                             int countTicketRefund,
                             @NotNull BigDecimal sumTicketSold,
                             @NotNull BigDecimal sumTicketRefund,
                             @NotNull Currency currency) {
            this.name = name;
            this.countTicketSold = countTicketSold;
            this.countTicketRefund = countTicketRefund;
            // The net count can be negative if refunds exceed sales, for example 2 sold and 3
            // refunded gives −1.
            this.countTicketTotal = countTicketSold - countTicketRefund;
            this.sumTicketSold = sumTicketSold;
            this.sumTicketRefund = sumTicketRefund;
            this.currency = currency;
        }

        @NotNull
        public BigDecimal getSumTicketTotal() {
            // The net sum is computed on demand, for example 300 sold minus 90 refunded gives 210.
            return sumTicketSold.subtract(sumTicketRefund);
        }
    }
}
