/*
 * Callback handing a newly chosen CassaVenue to an implementer.
 */
package client.cassa.listeners;

import server.protocol2.cassa.CassaVenue;

public interface VenueChangeListener {
    void onChange(CassaVenue venue);
}
