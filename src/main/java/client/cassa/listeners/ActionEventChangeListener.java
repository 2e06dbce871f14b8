/*
 * Callback interface that hands a chosen CassaActionActual event to an implementer.
 */
package client.cassa.listeners;

import server.protocol2.cassa.CassaActionEventActual;

public interface ActionEventChangeListener {
    void onChange(CassaActionEventActual actionEvent);
}
