/*
 * Passes a predicate whose validate decides, for each CassaActionActual, whether it passes the
 * filter.
 */
package client.cassa.listeners;

import server.protocol2.cassa.CassaActionActual;

public interface FilterChangeListener {
    void onChange(ActionValidator validator);
    interface ActionValidator{
        boolean validate(CassaActionActual action);
    }
}
