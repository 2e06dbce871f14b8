package client.cassa.pos.sberbank.listener;

import client.cassa.pos.common.ResultReciever;

import org.jetbrains.annotations.NotNull;

public interface PinPadPayListener {

    /**
     * The result is delivered through the receiver rather than returned; cheque is the pin pad's
     * slip text.
     */
    void savePayOperation(@NotNull ResultReciever<Boolean> resultReciever, boolean confirmPay, @NotNull String cheque);

    void onSuccess();

    void onError(@NotNull Exception exception);
}
