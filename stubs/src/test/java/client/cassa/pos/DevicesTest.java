package client.cassa.pos;

import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM.PaymentAgent;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM.Tax;
import client.cassa.pos.kkt.shtrihm.listener.OpenCashierShiftListener;
import client.cassa.pos.kkt.shtrihm.listener.PrintCheckListener;
import client.cassa.pos.sberbank.PinPadSberbank;
import client.cassa.pos.sberbank.listener.PinPadPayListener;
import client.cassa.pos.sberbank.listener.PinPadReturnListener;
import client.cassa.utils.CassaUtil;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.protocol2.cassa.CassaOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The pin pad and the fiscal register, called as the desk calls them, against the JACOB stand-in;
 * each test starts with fresh devices in its own folder.
 */
class DevicesTest {

    private static final String OK = "ok";

    @TempDir
    Path devices;

    @BeforeAll
    static void loadLibrary() {
        Pref.setZone(AuthZone.TEST, "cassa-devices-test");
        JacobLibrary.load();
        FiscalRegShtrihM.setComPort(1);
        FiscalRegShtrihM.setDepartment(1);
        FiscalRegShtrihM.setPasswordCashier("30");
        FiscalRegShtrihM.setPasswordAdmin("30");
        FiscalRegShtrihM.setCashierName("Иванова Анна");
    }

    @BeforeEach
    void freshDevices() {
        System.setProperty("stub.devices.dir", devices.toString());
    }

    @Test
    void pinPadRollsBackPaymentTheDeskFailedToSave() throws Exception {
        assertTrue(pay(new BigDecimal("20"), false).startsWith("Выполнен откат платежа"));
        assertTrue(returnPay(new BigDecimal("20")).contains("код 4308"), "nothing was paid to return");
    }

    @Test
    void resultIsAwaitedPastAWakeupThatBringsNone() throws Exception {
        ResultReciever<Boolean> reciever = new ResultReciever<>();
        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        Thread worker = new Thread(() -> saved.complete(reciever.getResult()));
        worker.start();
        while (worker.getState() != Thread.State.WAITING) Thread.sleep(10);
        // what a spurious wakeup does
        synchronized (reciever) {
            reciever.notifyAll();
        }
        assertThrows(TimeoutException.class, () -> saved.get(1, TimeUnit.SECONDS));
        reciever.setResult(true);
        assertTrue(get(saved));
    }

    @Test
    void groupedReturnWithoutServiceChargeIsPaidOutAtTheTicketPrices() throws Exception {
        openShift();
        CassaOrder order = CassaUtil.load(DevicesTest.class.getResourceAsStream("/resources/order_kopeyki"));
        CompletableFuture<String> returned = new CompletableFuture<>();
        FiscalRegShtrihM.printCheckSaleReturn(check(returned), order.getTicketList(), false, false, null,
                PaymentAgent.NONE, Tax.TAX20, Tax.TAX20, true);
        assertEquals(OK, get(returned));
        // 2 × 150.25 and 99.99, no service charge
        assertTrue(printed("kkt").contains("ИТОГ =400.49\nНАЛИЧНЫМИ =0\nБЕЗНАЛИЧНЫМИ =400.49"), printed("kkt"));
        assertFalse(printed("kkt").contains("Сервисный сбор"), printed("kkt"));
    }

    @Test
    void cashierKeepingTheOpenDocumentGetsNoCheck() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        openShift();
        CassaOrder order = CassaUtil.load(DevicesTest.class.getResourceAsStream("/resources/order_kopeyki"));
        CompletableFuture<String> refused = new CompletableFuture<>();
        FiscalRegShtrihM.printCheckSale(check(refused), order, true, new BigDecimal("100"), null,
                PaymentAgent.NONE, Tax.TAX20, Tax.TAX20, false);
        assertTrue(get(refused).contains("меньше итога чека"), "the refused check stays open");

        CompletableFuture<String> second = new CompletableFuture<>();
        FiscalRegShtrihM.printCheckSale(check(second), order, true, new BigDecimal("1000"), null,
                PaymentAgent.NONE, Tax.TAX20, Tax.TAX20, false);
        answer(JOptionPane.NO_OPTION);
        assertNotEquals(OK, get(second));
        assertFalse(printed("kkt").contains("КАССОВЫЙ ЧЕК"), printed("kkt"));
    }

    /**
     * A card payment; the desk's save of it answers saved.
     */
    private static String pay(BigDecimal amount, boolean saved) throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        PinPadSberbank.pay(new PinPadPayListener() {
            @Override
            public void savePayOperation(@NotNull ResultReciever<Boolean> reciever, boolean confirmPay, @NotNull String text) {
                reciever.setResult(saved && confirmPay);
            }

            @Override
            public void onSuccess() {
                outcome.complete(OK);
            }

            @Override
            public void onError(@NotNull Exception e) {
                outcome.complete(e.getMessage());
            }
        }, 1011, amount);
        return get(outcome);
    }

    private static String returnPay(BigDecimal amount) throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        PinPadSberbank.returnPay(new PinPadReturnListener() {
            @Override
            public void saveReturnOperation(@NotNull ResultReciever<Boolean> reciever, boolean confirmReturn, @NotNull String cheque) {
                reciever.setResult(confirmReturn);
            }

            @Override
            public void onSuccess() {
                outcome.complete(OK);
            }

            @Override
            public void onError(@NotNull Exception e) {
                outcome.complete(e.getMessage());
            }
        }, amount);
        return get(outcome);
    }

    private static void openShift() throws Exception {
        CompletableFuture<String> opened = new CompletableFuture<>();
        FiscalRegShtrihM.openCashierShift(new OpenCashierShiftListener() {
            @Override
            public void onCashierShiftOpened() {
                opened.complete(OK);
            }

            @Override
            public void onError(@NotNull Exception e) {
                opened.complete(e.getMessage());
            }
        });
        assertEquals(OK, get(opened));
    }

    private static PrintCheckListener check(CompletableFuture<String> outcome) {
        return new PrintCheckListener() {
            @Override
            public void onCheckPrinted() {
                outcome.complete(OK);
            }

            @Override
            public void onError(@NotNull Exception e) {
                outcome.complete(e.getMessage());
            }
        };
    }

    /**
     * Answers the register's question, once it is shown, as the cashier's click would.
     */
    private static void answer(int option) throws Exception {
        CompletableFuture<Boolean> answered = new CompletableFuture<>();
        for (int i = 0; i < 20 * 20 && !answered.isDone(); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog)
                        for (Component c : ((JDialog) w).getContentPane().getComponents())
                            if (c instanceof JOptionPane) {
                                ((JOptionPane) c).setValue(option);
                                answered.complete(true);
                            }
            });
        }
        assertTrue(answered.isDone(), "no question shown");
    }

    private String printed(String device) throws Exception {
        Path file = devices.resolve(device + ".txt");
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n") : "";
    }

    private static <T> T get(CompletableFuture<T> outcome) throws Exception {
        return outcome.get(20, TimeUnit.SECONDS);
    }
}
