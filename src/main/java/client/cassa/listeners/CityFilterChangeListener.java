/*
 * Callback handing the newly chosen CassaCity filter to an implementer.
 */
package client.cassa.listeners;

import server.protocol2.cassa.CassaCity;

public interface CityFilterChangeListener {
    void onChange(CassaCity filter);
}
