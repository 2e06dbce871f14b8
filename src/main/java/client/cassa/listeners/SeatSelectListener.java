/*
 * Paired callbacks for selecting and removing a SeatInfo, each also taking an IDo named
 * afterComplete.
 */
package client.cassa.listeners;

import client.cassa.model.SeatInfo;
import client.cassa.utils.IDo;

public interface SeatSelectListener {
    void onSeatSelect(SeatInfo info, IDo afterComplete);
    void onSeatRemove(SeatInfo info, IDo afterComplete);
}
