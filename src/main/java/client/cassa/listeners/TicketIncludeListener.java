package client.cassa.listeners;

import client.cassa.panels.ReturnOrderPanel;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaTicket;

/**
 * Lets a listener veto adding a ticket on the return panel; removal cannot be refused.
 */
public interface TicketIncludeListener {
    /**
     * @param pane панель, на которой происходит событие
     * @param ticket билет, который пытаются добавить
     * @return {@code true} если добавление успешно,
     *         {@code false} если добавление было отменено
     */
    boolean ticketIncluded(@NotNull ReturnOrderPanel pane, @NotNull CassaTicket ticket);
    /**
     * Unlike inclusion, exclusion returns nothing, so the listener cannot cancel it.
     */
    void ticketExcluded(@NotNull ReturnOrderPanel pane, @NotNull CassaTicket ticket);
}
