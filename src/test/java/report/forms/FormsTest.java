/*
 * Builds forms 2.4 to 2.7 from fixed orders through each form's own generateData. Each workbook is
 * written to a temp file and read back through Book with its formulas evaluated, and the tests
 * then check ticket rows and per-currency totals. Form24, Form26 and Form27 also take a list of
 * earlier orders whose tickets were refunded in the period; Form25 takes only the period's orders.
 * The fixtures (zone, currencies, period bounds, filter and factories) are public so that
 * ExcelBuildManagerTest rebuilds the same data. The last test checks that each form rejects a
 * missing filter, zone, order list or form data with its own validation message.
 */
package report.forms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import report.exceptions.ValidationException;
import report.models.ExcelPeriod;
import report.models.Filter;
import report.reporter.enums.EPeriodType;

import server.protocol2.common.AcquiringObj;
import server.protocol2.common.FrontendType;
import server.protocol2.common.GatewayObj;
import server.protocol2.common.KindObj;
import server.protocol2.common.PaymentMethodObj;
import server.protocol2.reporter.ActionEventObj;
import server.protocol2.reporter.GatewayOrderObj;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.RAction;
import server.protocol2.reporter.RActionEvent;
import server.protocol2.reporter.RAgent;
import server.protocol2.reporter.RCity;
import server.protocol2.reporter.RFrontend;
import server.protocol2.reporter.ROrganizer;
import server.protocol2.reporter.RVenue;
import server.protocol2.reporter.SeatLocationObj;
import server.protocol2.reporter.TicketObj;
import server.protocol2.reporter.TicketObj.HolderStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Forms 2.4–2.7 built by their own generateData from the orders below, written, read back and evaluated.
 * The orders (and {@link Book}) are shared with ExcelBuildManagerTest, which covers form 5.
 * <p>
 * Shift/period 01.05.2024 09:00–21:00: order 1 (RUB, agent A) tickets 11 (1000 − 100 + 50, sold) and 12
 * (500 + 20, refunded at 12:00); order 2 (USD, agent A) ticket 21 (30 + 5); order 3 (RUB, agent B) ticket 31
 * (700, refunded the next day, after the period). Refund list: order 9 of the day before (RUB, agent A),
 * ticket 91 (400 − 50 + 10, refunded at 14:00) and ticket 92 (300, sold, never listed).
 */
public class FormsTest {
    /**
     * at builds every fixture time in this zone, and each form is constructed with the same zone.
     */
    public static final ZoneId ZONE = ZoneId.of("Europe/Moscow");
    public static final Currency RUB = Currency.getInstance("RUB");
    public static final Currency USD = Currency.getInstance("USD");
    /**
     * FROM and TO bound the filter's period; ticket 31's refund at 10:00 the next day lies after
     * TO.
     */
    public static final LocalDateTime FROM = LocalDateTime.of(2024, 5, 1, 9, 0);
    public static final LocalDateTime TO = LocalDateTime.of(2024, 5, 1, 21, 0);
    public static final ROrganizer ORGANIZER = new ROrganizer(0L, "Организатор: любой");
    public static final RAction ACTION = new RAction(0L, 0L, "", KindObj.NONE, "Представление: любое");
    private static final RAgent AGENT_A = new RAgent(1L, "Агент А");
    private static final RAgent AGENT_B = new RAgent(2L, "Агент Б");
    private static final RFrontend FRONTEND_1 = new RFrontend(11L, 1L, "Касса 1", new FrontendType(1, "Касса"));
    private static final RFrontend FRONTEND_2 = new RFrontend(21L, 2L, "Сайт", new FrontendType(2, "Сайт"));
    /**
     * One gateway is shared by the event and by each order's single gateway entry.
     */
    private static final GatewayObj GATEWAY = GatewayObj.getInstance(5L, 1, "ВБС Пример", "ВБС", null, null);
    private static final ActionEventObj EVENT = new ActionEventObj("Москва", "Зал", "Концерт", new KindObj(1, "Концерт"),
            LocalDateTime.of(2024, 6, 1, 19, 0), GATEWAY, "ООО Правообладатель", "7700000000");

    /**
     * A sales-period filter over FROM to TO; organizer, city, venue, action and event carry id 0
     * with an "any" label, and the two trailing flags are true.
     */
    public static Filter filter() {
        return new Filter(new ExcelPeriod(FROM, TO), EPeriodType.SALES, ORGANIZER, new RCity(0L, "Город: любой"),
                new RVenue(0L, 0L, "Место: любое"), ACTION, RActionEvent.withStringView("Сеанс: любой"), null, null,
                null, null, true, true);
    }

    /**
     * Whole hour on the given day of the fixtures' month, in ZONE; at(1, 15).minusDays(1) is the
     * afternoon of the day before the period.
     */
    public static ZonedDateTime at(int day, int hour) {
        return ZonedDateTime.of(2024, 5, day, hour, 0, 0, 0, ZONE);
    }

    public static TicketObj ticket(long id, long orderId, String price, String discount, String charge,
                                   HolderStatus status, ZonedDateTime refundDate) {
        // Seat number is the ticket id as text and the fourth argument is 100 + id. Price,
        // discount and charge are parsed from text, so their BigDecimal scale follows the string.
        // refundDate is null for unrefunded tickets.
        return new TicketObj(id, orderId, EVENT, 100 + id, new SeatLocationObj("Партер", "3", String.valueOf(id)), "Партер",
                "Полный", new BigDecimal(price), new BigDecimal(discount), null, new BigDecimal(charge), status, refundDate,
                "BC" + id);
    }

    public static OrderObj order(long id, ZonedDateTime date, Currency currency, RAgent agent, RFrontend frontend, TicketObj... tickets) {
        // The order date is passed for both date arguments. Every order gets the same acquiring, a
        // cash payment method and one gateway entry named after the order id.
        return new OrderObj(id, date, date, currency, agent, frontend,
                AcquiringObj.getInstance(1L, 1, "Эквайринг банка", "Банк", 5L, "ВБС"), new PaymentMethodObj(1, "Наличные"),
                "TX" + id, "OK", "buyer@example.ru", "+70000000000",
                Collections.singletonList(new GatewayOrderObj(GATEWAY, "G" + id)), Arrays.asList(tickets));
    }

    /** Orders 1, 2, 3 of the period. */
    public static List<OrderObj> orders() {
        // Order 1: ticket 11 nets 1000 − 100 + 50 = 950, and ticket 12 is 500 + 20, refunded
        // inside the period. Order 2 is the only USD order. Order 3's ticket is refunded the day
        // after, outside the period.
        return Arrays.asList(
                order(1, at(1, 10), RUB, AGENT_A, FRONTEND_1,
                        ticket(11, 1, "1000", "100", "50", HolderStatus.SOLD, null),
                        ticket(12, 1, "500", "0", "20", HolderStatus.REFUND, at(1, 12))),
                order(2, at(1, 11), USD, AGENT_A, FRONTEND_1, ticket(21, 2, "30", "0", "5", HolderStatus.SOLD, null)),
                order(3, at(1, 13), RUB, AGENT_B, FRONTEND_2, ticket(31, 3, "700", "0", "0", HolderStatus.REFUND, at(2, 10))));
    }

    /** Order 9, sold before the period, one ticket of it refunded in the period. */
    private static List<OrderObj> refundOrders() {
        // Ticket 91 nets 400 − 50 + 10 = 360 and is refunded inside the period; ticket 92 of the
        // same order is still sold.
        return Collections.singletonList(order(9, at(1, 15).minusDays(1), RUB, AGENT_A, FRONTEND_1,
                ticket(91, 9, "400", "50", "10", HolderStatus.REFUND, at(1, 14)),
                ticket(92, 9, "300", "0", "0", HolderStatus.SOLD, null)));
    }

    /**
     * A fresh directory per test; Book.of writes each built workbook into it.
     */
    @TempDir
    Path dir;

    @Test
    void form24ListsSalesAndEarlierRefundsWithTotalsPerCurrency() throws Exception {
        Book book = Book.of(new Form24("Сформировал: тест", filter(), ZONE).generateData(orders(), refundOrders()).build(), dir);
        // Ticket rows start at the row whose column A holds the number 1; column C lists the
        // ticket ids, the period's tickets first, then the earlier order's refunded ticket 91.
        assertEquals(Arrays.asList(11.0, 12.0, 21.0, 31.0, 91.0), book.column('C', book.row('A', 1.0), 5));
        // Refund status: 2 refunded in the period, 0 refunded after it, 1002 refunded from an earlier order.
        assertEquals(Arrays.asList(0.0, 2.0, 0.0, 0.0, 1002.0), book.column('U', book.row('A', 1.0), 5));
        // Searching from the bottom of the currency column finds the RUB totals row below the
        // ticket rows that also carry RUB.
        int rub = book.lastRow('P', "RUB");
        // RUB totals: 3 tickets (11, 12, 31); price 1000 + 500 + 700 = 2200; discount 100; charge
        // 50 + 20 = 70; total 2200 − 100 + 70 = 2170; 2 in the refund column; refund sum (500 − 0)
        // + (400 − 50) = 850; refund nominal 500 + 400 = 900.
        assertEquals(Arrays.asList(3.0, 2200.0, 100.0, 70.0, 2170.0, 2.0, 850.0, 900.0),
                book.values(rub, 'C', 'L', 'M', 'N', 'O', 'U', 'W', 'X'));
        int usd = book.lastRow('P', "USD");
        // USD has only ticket 21: 30 + 5 = 35, and no refunds.
        assertEquals(Arrays.asList(1.0, 30.0, 0.0, 5.0, 35.0, 0.0, 0.0, 0.0),
                book.values(usd, 'C', 'L', 'M', 'N', 'O', 'U', 'W', 'X'));
        // The sign passed to the constructor is written in column A of the sheet's last row.
        assertEquals("Сформировал: тест", book.text(book.lastRow(), 'A'));
    }

    @Test
    void form25ListsTicketsWithSumIfTotalsPerCurrency() throws Exception {
        Book book = Book.of(new Form25(filter(), ZONE).generateData(orders()).build(), dir);
        // Form25's ticket rows start just below the header row whose column A holds the two-line
        // order-id caption; column B holds the ticket ids.
        assertEquals(Arrays.asList(11.0, 12.0, 21.0, 31.0), book.column('B', book.row('A', "ID\nзаказа") + 1, 4));
        // Form25 keeps the currency in column G; RUB shows 3 tickets, price 2200 and discount 100,
        // and USD shows one ticket at 30.
        assertEquals(Arrays.asList(3.0, 2200.0, 100.0), book.values(book.lastRow('G', "RUB"), 'C', 'E', 'F'));
        assertEquals(Arrays.asList(1.0, 30.0, 0.0), book.values(book.lastRow('G', "USD"), 'C', 'E', 'F'));
    }

    @Test
    void form26ListsSalesAndEarlierRefundsWithTotalsPerCurrency() throws Exception {
        Book book = Book.of(new Form26(null, filter(), ZONE).generateData(orders(), refundOrders()).build(), dir);
        // Ticket rows start just below the header row labelled Касса in column A, and column C
        // again lists 11, 12, 21, 31 and then 91.
        assertEquals(Arrays.asList(11.0, 12.0, 21.0, 31.0, 91.0), book.column('C', book.row('A', "Касса") + 1, 5));
        // Price, total, refund sum, refund nominal, sales count, refunds count.
        assertEquals(Arrays.asList(2200.0, 2170.0, 850.0, 900.0, 3.0, 2.0),
                book.values(book.lastRow('S', "RUB"), 'N', 'R', 'U', 'V', 'W', 'X'));
        // USD sells one ticket at 30, totals 35, and refunds nothing.
        assertEquals(Arrays.asList(30.0, 35.0, 0.0, 0.0, 1.0, 0.0),
                book.values(book.lastRow('S', "USD"), 'N', 'R', 'U', 'V', 'W', 'X'));
    }

    @Test
    void form26ListsEarlierRefundsOfAPeriodWithoutSales() throws Exception {
        // With no sales at all, the refund list alone must still produce a ticket row and a RUB
        // totals row.
        Book book = Book.of(new Form26(null, filter(), ZONE).generateData(Collections.emptyList(), refundOrders()).build(), dir);
        assertEquals(91.0, book.value(book.row('A', "Касса") + 1, 'C'));
        // Only ticket 91 counts: refund sum 400 − 50 = 350, nominal 400, no sales and one refund.
        assertEquals(Arrays.asList(0.0, 0.0, 350.0, 400.0, 0.0, 1.0),
                book.values(book.lastRow('S', "RUB"), 'N', 'R', 'U', 'V', 'W', 'X'));
    }

    @Test
    void form27SumsPerAgentAndFrontendAndOverAllAgents() throws Exception {
        // With charge and discount sold sums are ticket totals; refund sums are price less discount.
        Book book = Book.of(new Form27(null, filter(), ZONE, true, true).generateData(orders(), refundOrders()).build(), dir);
        // Agent rows start just below the header row labelled Агент. Agent A, whose orders are in
        // RUB and USD, fills two rows ahead of its own total row.
        int first = book.row('A', "Агент") + 1;
        assertEquals(Arrays.asList("Агент А", "Агент А", "Итого"), Arrays.asList(
                book.text(first, 'A'), book.text(first + 1, 'A'), book.text(first + 2, 'A')));
        // Agent A's first row: 2 sold, 950 + 520 = 1470; 1 refunded, ticket 91 at 400 − 50 = 350;
        // net count 2 − 1 = 1 and net sum 1470 − 350 = 1120.
        assertEquals(Arrays.asList(2.0, 1470.0, 1.0, 350.0, 1.0, 1120.0), book.values(first, 'C', 'D', 'E', 'F', 'G', 'H'));
        // Overall RUB: 3 sold, 950 + 520 + 700 = 2170, less the 350 refund, which gives net 2 and
        // 1820. Book evaluates these formula cells.
        int all = book.row('A', "Итого по всем агентам");
        assertTrue(book.isFormula(all, 'H'));
        // Overall totals over the agents' rows and their own totals count each ticket once.
        assertEquals(Arrays.asList(3.0, 2170.0, 1.0, 350.0, 2.0, 1820.0, "RUB"), book.values(all, 'C', 'D', 'E', 'F', 'G', 'H', 'I'));
        // The USD row follows right after: ticket 21 at 35, with nothing refunded.
        assertEquals(Arrays.asList(1.0, 35.0, 0.0, 0.0, 1.0, 35.0, "USD"), book.values(all + 1, 'C', 'D', 'E', 'F', 'G', 'H', 'I'));
    }

    @Test
    void form27CountsRefundsWithoutSalesInTheirCurrencyOrAgent() throws Exception {
        // A copy of the refund list, extended by a USD refund for agent B, who sold only in RUB,
        // and by a RUB refund for a third agent with no sales.
        List<OrderObj> refunds = new ArrayList<>(refundOrders());
        refunds.add(order(8, at(1, 15).minusDays(1), USD, AGENT_B, FRONTEND_2, ticket(81, 8, "40", "0", "0", HolderStatus.REFUND, at(1, 14))));
        refunds.add(order(7, at(1, 15).minusDays(1), RUB, new RAgent(3L, "Агент В"), FRONTEND_1,
                ticket(71, 7, "200", "0", "0", HolderStatus.REFUND, at(1, 16))));
        Book book = Book.of(new Form27(null, filter(), ZONE, true, true).generateData(orders(), refunds).build(), dir);
        // The row after agent B's first row is its USD row, holding only the refund: 0 sold, 1
        // refunded at 40, net −1 and −40.
        assertEquals(Arrays.asList(0.0, 0.0, 1.0, 40.0, -1.0, -40.0, "USD"),
                book.values(book.row('A', "Агент Б") + 1, 'C', 'D', 'E', 'F', 'G', 'H', 'I'));
        // The third agent still gets a RUB row made only of the refund: 200 refunded, net −1 and
        // −200.
        assertEquals(Arrays.asList(0.0, 0.0, 1.0, 200.0, -1.0, -200.0, "RUB"),
                book.values(book.row('A', "Агент В"), 'C', 'D', 'E', 'F', 'G', 'H', 'I'));
        int all = book.row('A', "Итого по всем агентам");
        // Overall RUB now has 2 refunds, 350 + 200 = 550, so net 3 − 2 = 1 and 2170 − 550 = 1620.
        // USD gets 1 refund of 40, so net 1 − 1 = 0 and 35 − 40 = −5.
        assertEquals(Arrays.asList(3.0, 2170.0, 2.0, 550.0, 1.0, 1620.0), book.values(all, 'C', 'D', 'E', 'F', 'G', 'H'));
        assertEquals(Arrays.asList(1.0, 35.0, 1.0, 40.0, 0.0, -5.0), book.values(all + 1, 'C', 'D', 'E', 'F', 'G', 'H'));
    }

    @Test
    void formsRefuseMissingFilterZoneListAndData() {
        // Every form constructor is given a null filter and must fail with the same message.
        // Form25 takes no leading argument.
        List<Executable> missingFilter = Arrays.asList(
                () -> new Form5(null, null, ZONE), () -> new Form24(null, null, ZONE), () -> new Form25(null, ZONE),
                () -> new Form26(null, null, ZONE), () -> new Form27(null, null, ZONE, null, null));
        for (Executable executable : missingFilter) {
            assertEquals("Отсутствует: Фильтр", assertThrows(ValidationException.class, executable).getMessage());
        }
        // A null zone is reported with its own message once the filter is present.
        assertEquals("Отсутствует: Часовой пояс",
                assertThrows(ValidationException.class, () -> new Form5(null, filter(), null)).getMessage());

        // With a valid filter and zone, a null order list is refused by generateData even when a
        // refund list is given.
        List<Executable> missingList = Arrays.asList(
                () -> new Form5(null, filter(), ZONE).generateData(null),
                () -> new Form24(null, filter(), ZONE).generateData(null, refundOrders()),
                () -> new Form25(filter(), ZONE).generateData(null),
                () -> new Form26(null, filter(), ZONE).generateData(null, refundOrders()),
                () -> new Form27(null, filter(), ZONE, null, null).generateData(null, refundOrders()));
        for (Executable executable : missingList) {
            assertEquals("Отсутствует: Список заказов", assertThrows(ValidationException.class, executable).getMessage());
        }
        // Calling build without generateData leaves no form data, and build refuses it.
        assertEquals("Отсутствует: Данные формы",
                assertThrows(ValidationException.class, () -> new Form5(null, filter(), ZONE).build()).getMessage());
    }

    /** A written and re-read workbook's first sheet, with its formulas evaluated. */
    public static final class Book {
        private final Sheet sheet;
        private final FormulaEvaluator evaluator;

        /**
         * Only the first sheet is read; the evaluator computes formula cells when value asks for
         * them.
         */
        private Book(XSSFWorkbook workbook) {
            this.sheet = workbook.getSheetAt(0);
            this.evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        }

        /**
         * Writing the workbook to a file and reopening it means the assertions see the saved file,
         * including its formulas, rather than the in-memory workbook.
         */
        static Book of(XSSFWorkbook built, Path dir) throws IOException {
            File file = File.createTempFile("form", ".xlsx", dir.toFile());
            try (OutputStream out = new FileOutputStream(file)) {
                built.write(out);
            }
            return read(file);
        }

        /**
         * POI's format exception is wrapped, so callers handle only IOException.
         */
        public static Book read(File file) throws IOException {
            try {
                return new Book(new XSSFWorkbook(file));
            } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
                throw new IOException(e);
            }
        }

        public String sheetName() {
            return sheet.getSheetName();
        }

        /** Cell value: number, text or null for a blank or missing cell. */
        public Object value(int row, char column) {
            // Row and column indexes are 0-based; letters map by their offset from 'A', so only
            // columns A to Z can be reached. An empty string reads as null, like a blank cell.
            // Booleans and errors fail the test, with row + 1 giving the sheet's own row number in
            // the message.
            Row r = sheet.getRow(row);
            Cell cell = r == null ? null : r.getCell(column - 'A');
            CellValue value = cell == null ? null : evaluator.evaluate(cell);
            if (value == null) return null;
            switch (value.getCellType()) {
                case NUMERIC: return value.getNumberValue();
                case STRING: return value.getStringValue().isEmpty() ? null : value.getStringValue();
                case BLANK: return null;
                default: throw new AssertionError("cell " + column + (row + 1) + ": " + value);
            }
        }

        public boolean isFormula(int row, char column) {
            // Unlike value, this expects the row and the cell to exist and fails otherwise.
            return sheet.getRow(row).getCell(column - 'A').getCellType() == CellType.FORMULA;
        }

        public String text(int row, char column) {
            // The cast fails on a numeric cell, so use it only on text cells.
            return (String) value(row, column);
        }

        public List<Object> values(int row, char... columns) {
            List<Object> list = new ArrayList<>();
            for (char column : columns) list.add(value(row, column));
            return list;
        }

        public List<Object> column(char column, int firstRow, int count) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < count; i++) list.add(value(firstRow + i, column));
            return list;
        }

        /** First row whose cell in the column holds the value (text or double). */
        public int row(char column, Object text) {
            // Scans from the top down to getLastRowNum inclusive. value returns numbers as Double,
            // so row('A', 1.0) finds the first numbered ticket row.
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                if (text.equals(value(i, column))) return i;
            }
            throw new AssertionError("no " + text + " in " + column);
        }

        /** Last row whose cell in the column holds the text: for a currency, its totals row. */
        public int lastRow(char column, String text) {
            // Scans upward from the last row and, like row, fails with an AssertionError instead
            // of returning an index when nothing matches.
            for (int i = sheet.getLastRowNum(); i >= 0; i--) {
                if (text.equals(value(i, column))) return i;
            }
            throw new AssertionError("no " + text + " in " + column);
        }

        public int lastRow() {
            // Index of the sheet's last row, where the forms put the sign line.
            return sheet.getLastRowNum();
        }
    }
}
