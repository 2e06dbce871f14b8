/*
 * Callback that receives either success or a failure exception from a pin pad operation.
 */
package client.cassa.pos.sberbank.listener;

public interface PinPadListener {

    void onSuccess();

    void onError(Exception exception);
}
