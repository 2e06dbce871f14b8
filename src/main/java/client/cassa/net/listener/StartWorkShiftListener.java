/*
 * Callback pair for starting a work shift: on success it gets the CassaCashierWorkShift, and on
 * failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import server.protocol2.cassa.CassaCashierWorkShift;

public interface StartWorkShiftListener {
    void onStartWorkShift(CassaCashierWorkShift workShift);

    void onStartWorkShiftFailed(NetException exception);
}
