package client.cassa.listeners;

/**
 * Carries the minutes and seconds left of the reservation; both are plain ints.
 */
public interface ReservationChangedListener {
    void onReservationChanged(int leftMinutes, int leftSeconds);
}
