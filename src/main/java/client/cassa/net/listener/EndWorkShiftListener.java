/*
 * Callback pair for ending a work shift: on success it gets the shift and a map from Integer keys
 * to per-currency BigDecimal amounts, and on failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

import server.protocol2.cassa.CassaCashierWorkShift;

public interface EndWorkShiftListener {
    void onEndWorkShift(CassaCashierWorkShift shift, Map<Integer, Map<Currency, BigDecimal>> cashierTotals);

    void onEndWorkShiftFailed(NetException exception);
}
