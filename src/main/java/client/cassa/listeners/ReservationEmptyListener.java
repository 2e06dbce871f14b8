/*
 * Argument-less callback signalling that the reservation has become empty.
 */
package client.cassa.listeners;

public interface ReservationEmptyListener {
    void onReservationEmpty();
}
