package client.cassa.pos.sberbank.listener;

import client.cassa.pos.common.ResultReciever;

import org.jetbrains.annotations.NotNull;

public interface PinPadReturnListener {

    /**
     * infoIdOrigin refers to the original payment being returned; the result arrives through the
     * receiver.
     */
    void saveReturnOperation(@NotNull ResultReciever<Boolean> resultReciever, boolean isReceiptNeeded, @NotNull String infoIdOrigin);

    void onSuccess();

    void onError(@NotNull Exception exception);
}
