/*
 * Callback taking the long id of an order whose payment was accepted.
 */
package client.cassa.listeners;

public interface PaymentSuccessListener {
    void onPaymentAccepted(long orderId);
}
