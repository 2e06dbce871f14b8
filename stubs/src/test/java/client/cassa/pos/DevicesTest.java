package client.cassa.pos;

import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.sberbank.PinPadSberbank;
import client.cassa.pos.sberbank.listener.PinPadPayListener;
import client.cassa.pos.sberbank.listener.PinPadReturnListener;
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

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pin pad, called as the desk calls it, against the JACOB stand-in; each test starts with a
 * fresh device in its own folder.
 */
class DevicesTest {

    private static final String OK = "ok";

    @TempDir
    Path devices;

    @BeforeAll
    static void loadLibrary() {
        Pref.setZone(AuthZone.TEST, "cassa-devices-test");
        JacobLibrary.load();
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

    private static String get(CompletableFuture<String> outcome) throws Exception {
        return outcome.get(20, TimeUnit.SECONDS);
    }
}
