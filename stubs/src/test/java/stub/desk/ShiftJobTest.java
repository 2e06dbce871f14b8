package stub.desk;

import client.cassa.Env;
import client.cassa.Executors;
import client.cassa.frames.MainFrame;
import client.cassa.panels.StatusBarPanel;
import client.cassa.print.TicketPrinting;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;
import client.net2.io.SerializationDataConverter;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaTicket;
import stub.server.Desk;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static stub.desk.OrdersAndReturnJobsTest.*;

/**
 * The cashier's work shift (job 5) from the desk's main window, with the register and the pin pad
 * connected (device stand-ins in the test's own folder) and the report folder under a temporary
 * user.home: the menu opens the shift on the register and on the server, and closes it on the pin
 * pad, the register and the server, shows the statistics and writes the form 5 report.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ShiftJobTest {
    static final String ROOT = "cassa-shift-test";
    @TempDir
    static Path home;
    static String savedHome;

    @BeforeAll
    static void start() throws Exception {
        Desk.start(new SerializationDataConverter());
        Desk.logIn();
        Env.frontendUserList = Collections.singletonList(Env.cassaUser);
        // set by the main window's own device checks below, not left from an earlier test
        Env.kktReady = false;
        Env.posReady = false;
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty("stub.devices.dir", home.resolve("devices").toString());
        Pref.setZone(AuthZone.TEST, ROOT);
        Pref.setUser(Env.cassaUser);
        Pref.setConnectedKKT(true);
        Pref.setKKTComPort(1);
        Pref.setKKTDepartment(1);
        Pref.setKKTPasswordCashier("30");
        Pref.setKKTPasswordAdmin("30");
        Pref.setConnectedTerminal(true);
        TicketPrinting.resetInstance();
        TicketPrinting.setSaveToFile(true);
        TicketPrinting.setThermoTemplateName(TicketPrinting.NO_BLANK);
    }

    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
        System.setProperty("user.home", savedHome);
        Desk.stop();
        drop(Preferences.userRoot().node(AuthZone.TEST.getPreferencesUserRootNode(ROOT)));
    }

    @Test
    void shiftOpensAndClosesOnTheDevicesAndTheServerWithStatisticsAndForm5() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeLater(() -> {
            Env.mainFrame = new MainFrame(Executors.scheduledExecutorService);
            ((MainFrame) Env.mainFrame).startWork();
        });
        awaitTrue(() -> Env.kktReady && Env.posReady);
        // job 14: the status bar shows the network state, the user and both devices ready
        awaitTrue(() -> labels().contains("Сеть: подключено") && labels().contains("ККТ: готов"));
        assertTrue(labels().containsAll(Arrays.asList("Терминал: готов", "Агент", Env.loginUser.getAuthorityName())), labels().toString());
        SwingUtilities.invokeLater(() -> menuItem("Открытие").doClick());
        awaitTrue(() -> Env.actualWorkShift != null && menuItem("Закрытие").isEnabled());
        assertTrue(printed("kkt").contains("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ"), printed("kkt"));

        CassaOrder cash = Desk.sell(101L);
        CassaTicket ticket = cash.getTicketList().get(0);
        SwingUtilities.invokeLater(() -> menuItem("Закрытие").doClick());
        Window statistics = await(w -> !find(w, JOptionPane.class).isEmpty());
        String sums = onEdt(() -> String.valueOf(find(statistics, JOptionPane.class).get(0).getMessage()));
        assertEquals("Наличные:\n   " + ticket.getTotalSum() + " RUB\nPOS-Терминал: 0", sums);
        onEdt(() -> {
            statistics.dispose();
            return null;
        });

        File reports = home.resolve("reports").toFile();
        awaitTrue(() -> reports.list() != null && reports.list().length == 1);
        assertNull(Env.actualWorkShift);
        assertTrue(printed("pinpad").contains("СВЕРКА ИТОГОВ"), printed("pinpad"));
        assertTrue(printed("kkt").contains("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ"), printed("kkt"));
        try (XSSFWorkbook book = new XSSFWorkbook(reports.listFiles()[0])) {
            Sheet sheet = book.getSheet("Форма 5");
            DataFormatter text = new DataFormatter();
            boolean listed = false;
            for (Row row : sheet)
                listed |= String.valueOf(ticket.getId()).equals(text.formatCellValue(row.getCell(1)));
            assertTrue(listed, "ticket " + ticket.getId() + " in form 5");
        }
    }

    /** The texts of the status bar's labels. */
    static List<String> labels() {
        return find(find(Env.mainFrame, StatusBarPanel.class).get(0), JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
    }

    /** What the device stand-in printed so far, with plain line breaks. */
    static String printed(String device) throws Exception {
        Path file = home.resolve("devices").resolve(device + ".txt");
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n") : "";
    }

    /** A menu item of the main window by its text. */
    static JMenuItem menuItem(String text) {
        for (int i = 0; i < Env.mainFrame.getJMenuBar().getMenuCount(); i++) {
            JMenu menu = Env.mainFrame.getJMenuBar().getMenu(i);
            for (Component item : menu.getMenuComponents())
                if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) return (JMenuItem) item;
        }
        throw new AssertionError("no menu item " + text);
    }
}
