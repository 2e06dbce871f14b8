package client.cassa.pos;

import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM.PaymentAgent;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM.Tax;
import client.cassa.pos.kkt.shtrihm.listener.CloseCashierShiftListener;
import client.cassa.pos.kkt.shtrihm.listener.ConnectedListener;
import client.cassa.pos.kkt.shtrihm.listener.PrintCheckListener;
import client.cassa.pos.sberbank.PinPadSberbank;
import client.cassa.pos.sberbank.listener.PinPadPayListener;
import client.cassa.pos.sberbank.listener.PinPadReturnListener;
import client.cassa.utils.CassaUtil;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.protocol2.cassa.CassaOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        FiscalRegShtrihM.setPasswordCashier("1");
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
    void registerRefusals() throws Exception {
        assertEquals("(22) Смена не открыта", closeShift());
        CassaOrder order = CassaUtil.load(DevicesTest.class.getResourceAsStream("/resources/order_kopeyki"));
        CompletableFuture<String> sale = new CompletableFuture<>();
        FiscalRegShtrihM.printCheckSale(check(sale), order, true, new BigDecimal("500"), null,
                PaymentAgent.NONE, Tax.TAX20, Tax.TAX20, false);
        assertEquals("(22) Смена не открыта", get(sale));

        FiscalRegShtrihM.setPasswordAdmin("1");
        try {
            CompletableFuture<String> connected = new CompletableFuture<>();
            FiscalRegShtrihM.connected(new ConnectedListener() {
                @Override
                public void onConnected() {
                    connected.complete(OK);
                }

                @Override
                public void onError(@NotNull Exception e) {
                    connected.complete(e.getMessage());
                }

                @Override
                public void onUnexpectedError(@NotNull Exception e) {
                    connected.complete(e.getMessage());
                }
            });
            assertEquals("(79) Неверный пароль", get(connected));
        } finally {
            FiscalRegShtrihM.setPasswordAdmin("30");
        }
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

    private static String closeShift() throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        FiscalRegShtrihM.closeCashierShift(new CloseCashierShiftListener() {
            @Override
            public void onCashierShiftClosed() {
                outcome.complete(OK);
            }

            @Override
            public void onError(@NotNull Exception e) {
                outcome.complete(e.getMessage());
            }
        });
        return get(outcome);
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

    private static String get(CompletableFuture<String> outcome) throws Exception {
        return outcome.get(20, TimeUnit.SECONDS);
    }
}
