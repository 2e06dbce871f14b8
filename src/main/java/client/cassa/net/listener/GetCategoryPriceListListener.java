/*
 * Callback pair for category prices: on success it gets a list of CassaCategoryPriceActual, and on
 * failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;

import server.protocol2.cassa.CassaCategoryPriceActual;

public interface GetCategoryPriceListListener {
    void onGetCategoryPriceList(List<CassaCategoryPriceActual> categoryPriceList);

    void onGetCategoryPriceListFailed(NetException exception);
}
