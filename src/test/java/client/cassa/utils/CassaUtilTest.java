/*
 * Builds tickets that differ in legal owner INN, price, service charge, status and event copies,
 * and checks the CassaUtil grouping helpers: refund price groups keyed by lists of ticket ids,
 * grouping by owner, then event, then price, and which statuses count as returned. Each ticket
 * gets its own action, seat order and event instances. The lookups by a freshly built event
 * therefore show that grouping treats equal events held in separate instances as one key.
 */
package client.cassa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.protocol2.reporter.TicketObj.HolderStatus.REFUND;
import static server.protocol2.reporter.TicketObj.HolderStatus.REFUND_GATEWAY;
import static server.protocol2.reporter.TicketObj.HolderStatus.SOLD;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaCategoryPrice;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.reporter.TicketObj.HolderStatus;

/** Ticket grouping for refunds and fiscal checks. */
class CassaUtilTest {
    private static final CassaVenue VENUE = new CassaVenue(1L, "Зал", "ул. Тверская, 1", new CassaCity(1L, "Москва"));

    /** A new instance each call, as every ticket of an order carries its own copy from the server. */
    private static CassaActionEvent event(long id) {
        return new CassaActionEvent(id, LocalDateTime.of(2030, 5, 1, 19, 0), VENUE, Currency.getInstance("RUB"),
                false, false, false);
    }

    /**
     * Category price, ticket price and ticket total all equal totalSum, and serviceCharge is set
     * on the seat order only. The action's owner name is derived from the INN. Passing no events
     * or several events lets tests reach the owner-event grouping's error cases.
     */
    private static CassaTicket ticket(long id, String inn, String totalSum, String serviceCharge, HolderStatus status,
                                      CassaActionEvent... events) {
        CassaAction<CassaActionEvent> action = new CassaAction<>(10L, "Концерт", "", "", "ООО " + inn, inn, "+7 495 000-00-00",
                Arrays.asList(events));
        CassaSeatOrder seat = new CassaSeatOrder(id, action, new CassaCategoryPrice(3L, "Партер", new BigDecimal(totalSum), true),
                null, null, BigDecimal.ZERO, new BigDecimal(serviceCharge));
        return new CassaTicket(id, seat, new BigDecimal(totalSum), new BigDecimal(totalSum), status, "", "", "");
    }

    @Test
    void refundPriceGroupsTicketIdsWithOrWithoutServiceCharge() {
        // Tickets 1 and 2 are identical at 1500 with a charge of 100; ticket 3 costs 1450 with a
        // charge of 50, so all three net to 1400.
        List<CassaTicket> tickets = Arrays.asList(
                ticket(1L, "7701", "1500", "100", SOLD, event(5L)),
                ticket(2L, "7701", "1500", "100", SOLD, event(5L)),
                ticket(3L, "7701", "1450", "50", SOLD, event(5L)));

        Map<List<Long>, BigDecimal> withCharge = new HashMap<>();
        withCharge.put(Arrays.asList(1L, 2L), new BigDecimal("1500"));
        withCharge.put(Collections.singletonList(3L), new BigDecimal("1450"));
        // With the charge kept, the two prices differ and give one id list per price: [1, 2] at
        // 1500 and [3] at 1450.
        assertEquals(withCharge, CassaUtil.getTicketIdListPriceMap(tickets, true));
        // Without the charge, 1500 − 100 and 1450 − 50 are both 1400, so all three ids fall into
        // one group, in input order.
        assertEquals(Collections.singletonMap(Arrays.asList(1L, 2L, 3L), new BigDecimal("1400")),
                CassaUtil.getTicketIdListPriceMap(tickets, false));
    }

    @Test
    void ticketsGroupByLegalOwnerThenEventThenPrice() {
        // a and b share owner, event and price; c differs in event and price; d differs only in
        // owner.
        CassaTicket a = ticket(1L, "7701", "1500", "100", SOLD, event(5L));
        CassaTicket b = ticket(2L, "7701", "1500", "100", SOLD, event(5L));
        CassaTicket c = ticket(3L, "7701", "900", "0", SOLD, event(6L));
        CassaTicket d = ticket(4L, "5003", "1500", "100", SOLD, event(5L));
        List<CassaTicket> tickets = Arrays.asList(a, b, c, d);

        Map<String, List<CassaTicket>> byOwner = CassaUtil.getLegalOwnerTicketMap(tickets);
        // Each owner's list keeps the tickets in input order.
        assertEquals(Arrays.asList(a, b, c), byOwner.get("7701"));
        assertEquals(Collections.singletonList(d), byOwner.get("5003"));

        // a and b hold different instances of event 5: one check line group, not two
        Map<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>> byEvent = CassaUtil.getOwnerEventPriceTicketMap(tickets).get("7701");
        // Owner 7701 has two events, 5 and 6, and each holds a single price group.
        assertEquals(2, byEvent.size());
        assertEquals(Collections.singletonMap(new BigDecimal("1500"), Arrays.asList(a, b)), byEvent.get(event(5L)));
        assertEquals(Collections.singletonMap(new BigDecimal("900"), Collections.singletonList(c)), byEvent.get(event(6L)));

        // A ticket whose action has two events, or none at all, cannot be placed under a single
        // event, so grouping throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CassaUtil.getOwnerEventPriceTicketMap(
                Collections.singletonList(ticket(5L, "7701", "100", "0", SOLD, event(5L), event(6L)))));
        assertThrows(IllegalStateException.class, () -> CassaUtil.getOwnerEventPriceTicketMap(
                Collections.singletonList(ticket(6L, "7701", "100", "0", SOLD))));
    }

    @Test
    void onlyRefundStatusesCountAsReturned() {
        // SOLD is not returned, while REFUND and REFUND_GATEWAY both are.
        assertFalse(CassaUtil.isTicketReturned(ticket(1L, "7701", "100", "0", SOLD, event(5L))));
        assertTrue(CassaUtil.isTicketReturned(ticket(2L, "7701", "100", "0", REFUND, event(5L))));
        assertTrue(CassaUtil.isTicketReturned(ticket(3L, "7701", "100", "0", REFUND_GATEWAY, event(5L))));
    }
}
