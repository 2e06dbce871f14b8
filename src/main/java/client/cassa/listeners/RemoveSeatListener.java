/*
 * Callback for taking one SeatInfo out of a SelectedSeats group.
 */
package client.cassa.listeners;

import client.cassa.model.SeatInfo;
import client.cassa.model.SelectedSeats;

public interface RemoveSeatListener {
    void onRemoveSeat(SelectedSeats ss, SeatInfo seat);
}
