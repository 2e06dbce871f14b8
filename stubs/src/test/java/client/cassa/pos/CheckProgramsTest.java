package client.cassa.pos;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The two check programs run by their README command lines against the JACOB stand-in, with fresh
 * devices in the test's own folder; the message windows they show are read and closed from the
 * test thread.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CheckProgramsTest {
    @TempDir
    Path devices;

    @BeforeEach
    void freshDevices() {
        System.setProperty("stub.devices.dir", devices.toString());
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    void pinPadCheckProgramChecksPaysReturnsAndClosesTheShift() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        for (String args : new String[]{"-check", "-pay 10", "-return 4", "-closeShift"}) {
            client.cassa.pos.sberbank.Test.main(args.split(" "));
            assertEquals(Arrays.asList("Success!"), messages(1), args);
        }
        assertTrue(printed("pinpad").contains("ОПЛАТА: 1 НА 10.00 руб.\nВОЗВРАТ: 1 НА 4.00 руб."), printed("pinpad"));
    }

    @Test
    void registerCheckProgramOpensTheShiftShowsTheSerialAndPrintsTheSale() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        client.cassa.pos.kkt.shtrihm.Test.main(new String[]{"-open"});
        List<String> shown = messages(3);
        assertTrue(shown.containsAll(Arrays.asList("Смена открыта", "0012345678901234", "Чек распечатан")), shown.toString());
        assertTrue(printed("kkt").contains("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ\nКАССИР: Тестовый кассир"), printed("kkt"));
        assertTrue(printed("kkt").contains("ИТОГ =425.80"), printed("kkt"));
    }

    /**
     * The texts of the given number of message windows, each closed once read; the windows come
     * one over another, the latest on top.
     */
    private static List<String> messages(int count) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 20 * 20 && texts.size() < count; i++) {
            onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog)
                        for (Component c : ((JDialog) w).getContentPane().getComponents())
                            if (c instanceof JOptionPane) {
                                texts.add(String.valueOf(((JOptionPane) c).getMessage()));
                                w.dispose();
                            }
            });
            Thread.sleep(50);
        }
        return texts;
    }

    private static void onEdt(Runnable step) throws Exception {
        FutureTask<Void> task = new FutureTask<>(step, null);
        SwingUtilities.invokeLater(task);
        task.get(20, TimeUnit.SECONDS);
    }

    private String printed(String device) throws Exception {
        return new String(Files.readAllBytes(devices.resolve(device + ".txt")), StandardCharsets.UTF_8)
                .replace(System.lineSeparator(), "\n");
    }
}
