/*
 * Callbacks receiving either a closed cashier shift notice or a non-null error.
 */
package client.cassa.pos.kkt.shtrihm.listener;

import org.jetbrains.annotations.NotNull;

public interface CloseCashierShiftListener {

	void onCashierShiftClosed();

	void onError(@NotNull Exception e);

}
