package client.cassa.pos.sberbank.listener;

import client.cassa.pos.common.ResultReciever;

import org.jetbrains.annotations.NotNull;

public interface PinPadPayListener {

    /**
     * The result is delivered through the receiver rather than returned; infoId identifies the
     * payment.
     */
    void savePayOperation(@NotNull ResultReciever<Boolean> resultReciever, boolean isReceiptNeeded, @NotNull String infoId);

    void onSuccess();

    void onError(@NotNull Exception exception);
}
