/*
 * Callback pair for creating an order: on success it gets the CassaOrder, and on failure a
 * NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import server.protocol2.cassa.CassaOrder;

public interface CreateOrderListener {
    void onCreateOrder(CassaOrder order);

    void onCreateOrderFailed(NetException exception);
}
