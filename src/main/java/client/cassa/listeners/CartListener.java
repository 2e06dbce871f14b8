/*
 * Callback reporting cart changes: the status is never null, while the reserve and the order
 * arguments may each be null.
 */
package client.cassa.listeners;

import client.cassa.model.CartStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;

public interface CartListener {
    void onCartChanged(@NotNull CartStatus status, @Nullable CassaReserve workingReserve, @Nullable CassaOrder workingOrder);
}
