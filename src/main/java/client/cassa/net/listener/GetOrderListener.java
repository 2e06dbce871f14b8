/*
 * Callback pair for a single order: on success it gets one CassaOrder, and on failure a
 * NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import server.protocol2.cassa.CassaOrder;

public interface GetOrderListener {
    void onGetOrder(CassaOrder order);

    void onGetOrderFailed(NetException exception);
}
