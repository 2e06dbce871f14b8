/*
 * Callback handing the SeatInfo of a seat clicked on an SVG plan.
 */
package client.cassa.listeners;

import client.cassa.model.SeatInfo;

public interface SvgSeatClickListener {
    void onSeatClick(SeatInfo seatInfo);
}
