/*
 * Callbacks receiving either an opened cashier shift notice or a non-null error.
 */
package client.cassa.pos.kkt.shtrihm.listener;

import org.jetbrains.annotations.NotNull;

public interface OpenCashierShiftListener {

	void onCashierShiftOpened();

	void onError(@NotNull Exception e);

}
