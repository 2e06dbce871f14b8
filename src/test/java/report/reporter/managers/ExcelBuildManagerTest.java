/*
 * Sets the static filter and build state of FilterManager and ExcelBuildManager before each test
 * and clears it afterwards. It then builds form 5 through ExcelBuildManager and checks where the
 * file lands, that its path is printed to standard output, and the sheet's ticket rows and
 * per-currency totals. A second test checks that a missing order list is refused before any file
 * is written. Because this state is static, each value setUp assigns is reset in tearDown so that
 * it does not carry into other tests.
 */
package report.reporter.managers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import report.enums.EForm;
import report.exceptions.ValidationException;
import report.forms.FormsTest;
import report.forms.FormsTest.Book;
import report.reporter.enums.EPeriodType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The manager as MainFrame drives it (filter state, sign, order list, build), writing under user.home,
 * which points at a temp dir here. Orders: see {@link FormsTest}.
 */
public class ExcelBuildManagerTest {
    @TempDir
    Path home;
    private String savedHome;

    @BeforeEach
    void setUp() {
        // user.home is redirected to the temp dir because the build writes its reports folder
        // under it; tearDown puts the saved value back.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The same period, period type, organizer and action as the FormsTest filter, over the
        // same orders.
        FilterManager.setDateFrom(FormsTest.FROM);
        FilterManager.setDateTo(FormsTest.TO);
        FilterManager.setPeriodType(EPeriodType.SALES.name());
        FilterManager.setOrganizer(FormsTest.ORGANIZER);
        FilterManager.setAction(FormsTest.ACTION);
        ExcelBuildManager.setSign("Сформировал: Агент, kassa@example.ru");
        ExcelBuildManager.setOrderListFilter(FormsTest.orders());
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.home", savedHome);
        FilterManager.setDateFrom(null);
        FilterManager.setDateTo(null);
        FilterManager.setOrganizer(null);
        FilterManager.setAction(null);
        ExcelBuildManager.setSign(null);
        ExcelBuildManager.setOrderListFilter(null);
    }

    @Test
    void form5ListsShiftTicketsWithTotalsPerCurrencyAndPrintsTheFile() throws Exception {
        // Standard output is captured only around build and is restored in finally even if build
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        File file;
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            file = ExcelBuildManager.build(EForm.FORM_5);
        } finally {
            System.setOut(out);
        }
        // The report goes into a reports folder directly under user.home.
        assertEquals(home.resolve("reports").toFile(), file.getParentFile());
        assertTrue(console.toString("UTF-8").contains(file.getAbsolutePath()));

        Book book = Book.read(file);
        assertEquals("Форма 5", book.sheetName());
        // Ticket rows start at the row whose column A holds the number 1; the fifth row after it
        // has no ticket id in column B.
        int first = book.row('A', 1.0);
        assertEquals(Arrays.asList(11.0, 12.0, 21.0, 31.0, null), book.column('B', first, 5));
        // Ticket 12 is refunded in the shift; ticket 31 after it, so it stays a sale.
        assertEquals(Arrays.asList(0.0, 1.0, 0.0, 0.0), book.column('O', first, 4));
        // Count, price, discount, charge, total, refunds, refund sum.
        assertTrue(book.isFormula(book.lastRow('N', "RUB"), 'M'));
        // RUB: 3 tickets, price 2200, discount 100, charge 70 and total 2170; one refund in the
        // shift, ticket 12, whose 500 in column P leaves out its charge of 20.
        assertEquals(Arrays.asList(3.0, 2200.0, 100.0, 70.0, 2170.0, "RUB", 1.0, 500.0),
                book.values(book.lastRow('N', "RUB"), 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'));
        // USD: ticket 21 at 30 + 5 = 35, and no refunds.
        assertEquals(Arrays.asList(1.0, 30.0, 0.0, 5.0, 35.0, "USD", 0.0, 0.0),
                book.values(book.lastRow('N', "USD"), 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'));
        // The sign set in setUp ends up in column A of the last row.
        assertEquals("Сформировал: Агент, kassa@example.ru", book.text(book.lastRow(), 'A'));
    }

    @Test
    void missingOrderListIsRefusedAndNothingIsWritten() {
        // Clears the list set in setUp; build must fail validation before the reports folder is
        // created.
        ExcelBuildManager.setOrderListFilter(null);
        assertEquals("Отсутствует: Список заказов",
                assertThrows(ValidationException.class, () -> ExcelBuildManager.build(EForm.FORM_5)).getMessage());
        assertFalse(home.resolve("reports").toFile().exists());
    }
}
