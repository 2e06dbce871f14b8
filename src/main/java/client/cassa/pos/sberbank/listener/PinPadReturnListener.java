package client.cassa.pos.sberbank.listener;

import client.cassa.pos.common.ResultReciever;

import org.jetbrains.annotations.NotNull;

public interface PinPadReturnListener {

    /**
     * cheque is the pin pad's slip text of the return; the result arrives through the
     * receiver.
     */
    void saveReturnOperation(@NotNull ResultReciever<Boolean> resultReciever, boolean confirmReturn, @NotNull String cheque);

    void onSuccess();

    void onError(@NotNull Exception exception);
}
