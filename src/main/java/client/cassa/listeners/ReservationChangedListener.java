package client.cassa.listeners;

/**
 * Carries the reservation id and a delay value; both are plain ints.
 */
public interface ReservationChangedListener {
    void onReservationChanged(int rid, int delay);
}
