/*
 * Callback pair for actions grouped by city: on success it gets a map from each CassaCity to a
 * list of CassaActionActual, and on failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;
import java.util.Map;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaCity;

public interface GetCityActionListMapListener {
    void onGetCityActionListMap(Map<CassaCity, List<CassaActionActual>> cityActionListMap);

    void onGetCityActionListMapFailed(NetException exception);
}
