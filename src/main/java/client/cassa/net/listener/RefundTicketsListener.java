/*
 * Callback pair for refunds: on success it gets a map from Long keys to TicketObj.HolderStatus,
 * and on failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.Map;

import server.protocol2.reporter.TicketObj;

public interface RefundTicketsListener {
    void onRefundTickets(Map<Long, TicketObj.HolderStatus> holderStatusMap);

    void onRefundTicketsFailed(NetException exception);
}
