/*
 * Callback pair for order lists: on success it gets a list of CassaOrder, and on failure a
 * NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;

import server.protocol2.cassa.CassaOrder;

public interface GetOrderListListener {
    void onGetOrderList(List<CassaOrder> orderList);

    void onGetOrderListFailed(NetException exception);
}
