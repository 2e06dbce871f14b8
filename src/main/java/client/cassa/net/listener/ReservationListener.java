/*
 * Callback pair for a reservation: on success it gets the CassaReserve, and on failure a
 * NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import server.protocol2.cassa.CassaReserve;

public interface ReservationListener {
    void onReservation(CassaReserve reserve);

    void onReservationFailed(NetException exception);
}
