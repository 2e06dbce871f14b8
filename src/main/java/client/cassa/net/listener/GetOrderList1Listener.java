/*
 * Callback pair: on success it gets a list of reporter OrderObj, and on failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;

import server.protocol2.reporter.OrderObj;

public interface GetOrderList1Listener {
    void onGetOrderList1(List<OrderObj> orderList);

    void onGetOrderList1Failed(NetException exception);
}
