/*
 * Callback pair for confirming an order: on success it gets an OrderStatusObj, and on failure a
 * NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import server.protocol2.cassa.OrderStatusObj;

public interface ConfirmOrderListener {
    void onConfirmOrder(OrderStatusObj orderStatusObj);

    void onConfirmOrderFailed(NetException exception);
}
