/*
 * Callback receiving return results as a non-null map from Long keys to TicketObj.HolderStatus
 * values.
 */
package client.cassa.listeners;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import server.protocol2.reporter.TicketObj;

public interface TicketsReturnListener {
    void ticketsReturned(@NotNull Map<Long, TicketObj.HolderStatus> results);
}
