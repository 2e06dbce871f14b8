/*
 * Callback pair for paid orders: on success it gets a list of CassaOrder, and on failure a
 * NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;

import server.protocol2.cassa.CassaOrder;

public interface GetOrderPaidListListener {
    void onGetOrderPaidList(List<CassaOrder> orderList);

    void onGetOrderPaidListFailed(NetException exception);
}
