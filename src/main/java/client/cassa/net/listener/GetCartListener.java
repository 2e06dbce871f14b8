/*
 * Callback pair: on success it gets a CassaReserve, and on failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import server.protocol2.cassa.CassaReserve;

public interface GetCartListener {
    void onGetCart(CassaReserve reserve);

    void onGetCartFailed(NetException exception);
}
