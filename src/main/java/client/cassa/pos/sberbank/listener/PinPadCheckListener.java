/*
 * Receives the outcome of a pin pad check: success, an ordinary error, or an unexpected error.
 */
package client.cassa.pos.sberbank.listener;

public interface PinPadCheckListener {

    void onSuccess();

    void onError(Exception exception);

    void onUnexpectedError(Exception exception);
}
