/*
 * Single-method callback interface for handing one CassaActionActual to an implementer.
 */
package client.cassa.listeners;

import server.protocol2.cassa.CassaActionActual;

public interface ActionSelectListener {
    /**
     * @param action выбранный экшен
     */
    void onSelect(CassaActionActual action);
}
