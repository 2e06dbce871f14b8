/*
 * Callback handing a clicked CassaOrder to an implementer.
 */
package client.cassa.listeners;

import server.protocol2.cassa.CassaOrder;

public interface OrderClickListener {
    void onOrderClick(CassaOrder order);
}
