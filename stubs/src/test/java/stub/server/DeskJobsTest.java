package stub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.server.Desk.*;

import client.cassa.Env;
import client.cassa.model.SvgDataHolder;
import client.cassa.net.NetException;
import client.cassa.utils.CassaUtil;
import client.net2.io.SerializationDataConverter;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import server.protocol2.Response;
import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFile;
import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaSeatReserve;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.common.LoginUser;
import server.protocol2.common.UserMessage;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.TicketObj;

/** The desk's jobs against the server stand-in, in Java serialization (the converter TCassa takes above Java 23). */
class DeskJobsTest {
    @BeforeAll
    static void start() throws Exception {
        Desk.start(new SerializationDataConverter());
        logIn();
    }

    @AfterAll
    static void stop() {
        Desk.stop();
    }

    @BeforeEach
    void shift() throws Exception {
        ensureShift();
    }

    @Test
    void logsInAndLoadsTheDesk() throws Exception {
        Object[] auth = logIn();
        assertEquals(Duration.ofMinutes(60), auth[1]);
        assertEquals("Иванова", ((LoginUser) auth[2]).getSurname());
        assertEquals(1, ((UserMessage[]) auth[3]).length);
        assertEquals("f3001-7c1d2e", Env.cassaUser.getFrontend().getToken());

        Object[] init = initCassa();
        assertEquals(Env.actualWorkShift.getCassaSessionId(), ((server.protocol2.cassa.CassaCashierWorkShift) init[2]).getCassaSessionId());
        assertEquals(2, ((Set<?>) init[1]).size());
        assertNull(init[4]);
        assertNull(init[5]);
        assertEquals(6, ((CassaFiscal) init[6]).getServiceChargeVatId());
    }

    @Test
    void listsEventsWithPlanAndPoster() throws Exception {
        Map<CassaCity, List<CassaActionActual>> map = cityActions();
        assertEquals(Arrays.asList("Москва", "Санкт-Петербург"), map.keySet().stream().map(CassaCity::getName).collect(Collectors.toList()));
        List<CassaActionActual> moscow = map.values().iterator().next();
        CassaActionActual symphony = moscow.get(0);
        assertEquals(Arrays.asList("Симфонический оркестр", "Прогулка по усадьбе"), moscow.stream().map(CassaActionActual::getName).collect(Collectors.toList()));
        assertEquals(new BigDecimal("750.00"), symphony.getMinPrice());
        assertEquals(3, symphony.getActionEventList().size());
        assertNull(moscow.get(1).getActionEventList().get(0).getPlacementUrl(), "unseated");
        List<CassaActionActual> spb = map.get(new CassaCity(2, ""));
        assertTrue(spb.get(0).getActionEventList().get(0).isFanIdRequired());
        assertTrue(spb.get(1).isKdp());

        SvgDataHolder plan = new SvgDataHolder(plan(symphony.getActionEventList().get(0)), null);
        assertTrue(plan.isContainsSeats());
        assertEquals(Arrays.asList("Партер", "Балкон"), plan.getCategoryList().stream().map(c -> c.getName()).collect(Collectors.toList()));
        assertEquals("Детский", plan.getCategoryList().get(0).getTariffList().get(1).getName());
        assertEquals("продано", plan.getSeatStatusList().get(2).getState());
        assertNotNull(ImageIO.read(file(symphony.getSmallPosterUrl())));
    }

    @Test
    void reservesAndUnreservesSeatAndCategory() throws Exception {
        CassaReserve reserve = reserveSeat(105, 2L, "750.00", null, null);
        CassaSeatReserve seat = reserve.getSeatMap().get(SYMPHONY).get(0);
        assertEquals(Arrays.asList("Партер", "1", "5", "Детский"),
                Arrays.asList(seat.getLocation().getSector(), seat.getLocation().getRow(), seat.getLocation().getNumber(), seat.getTariff().getName()));
        assertEquals(new BigDecimal("37.50"), reserve.getServiceCharge());
        assertTrue(reserve.getCartTimeout().toMinutes() >= 19);
        assertEquals(2, seatState(plan(event(SYMPHONY)), 105));

        reserve = reserveCategory(ADULT, "500.00", 1);
        assertEquals(new BigDecimal("1250.00"), reserve.getPrice());
        assertEquals(19, categoryPrices(EXCURSION).get(0).getAvailability());
        Long place = reserve.getSeatMap().get(EXCURSION).get(0).getId();

        assertEquals(1, unReserve(place).getSeatMap().size());
        assertNull(unReserve(105L));
        assertNull(cart());
        assertEquals(20, categoryPrices(EXCURSION).get(0).getAvailability());
        assertEquals(1, seatState(plan(event(SYMPHONY)), 105));
    }

    @Test
    void refusesTakenSeatWrongKdpAndMissingFanId() throws Exception {
        reserveSeat(106, null, "1500.00", null, null);
        assertEquals("Место уже занято: сектор Партер, ряд 1, место 6",
                assertThrows(NetException.class, () -> reserveSeat(106, null, "1500.00", null, null)).getErrorForUser());
        assertEquals("Неверный КДП", assertThrows(NetException.class, () -> reserveSeat(KDP_SEAT, null, "1000.00", null, 1)).getErrorForUser());
        reserveSeat(KDP_SEAT, null, "1000.00", null, 2024);
        assertTrue(assertThrows(NetException.class, () -> reserveSeat(HOCKEY_SEAT, null, "2000.00", null, null)).getErrorForUser().contains("нужен Fan ID"));
        assertEquals(3, reserveSeat(HOCKEY_SEAT, null, "2000.00", "1234567", null).getSeatMap().size());
        assertNull(unReserve(106L, KDP_SEAT, HOCKEY_SEAT));
    }

    @Test
    void createsPaysAndConfirmsOrderAndFetchesTicketPdf() throws Exception {
        reserveSeat(111, null, "1500.00", null, null);
        reserveCategory(CHILD, "250.00", 1);
        CassaOrder order = createOrder("10", 1);
        assertEquals(Arrays.asList(new BigDecimal("1750.00"), new BigDecimal("175.00"), new BigDecimal("78.75"), new BigDecimal("1653.75")),
                Arrays.asList(order.getPrice(), order.getDiscount(), order.getServiceCharge(), order.getTotalSum()));
        assertEquals(2, order.getSeatList().size());
        assertNull(cart());
        assertEquals(order.getId(), ((CassaOrder) initCassa()[5]).getId(), "the pending order comes with the desk state");

        assertEquals(2, confirmOrder(order.getId(), 1).getId());
        CassaOrder paid = order(order.getId());
        assertEquals("Оплачен", paid.getStatus().getName());
        assertEquals(2, paid.getTicketList().size());
        assertEquals(3, seatState(plan(event(SYMPHONY)), 111));

        List<CassaFile> pdfs = ticketPdf(order.getId());
        assertEquals(2, pdfs.size());
        try (PDDocument pdf = PDDocument.load(pdfs.get(0).getBytes())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Симфонический оркестр") && text.contains("Сектор: Партер / Ряд: 2 / Место: 1"), text);
        }
    }

    @Test
    void cancelsOrderButNotAPaidOne() throws Exception {
        reserveSeat(112, null, "1500.00", null, null);
        CassaOrder order = createOrder("0", 2);
        assertEquals(3, cancelOrder(order.getId()).getId());
        assertEquals(1, seatState(plan(event(SYMPHONY)), 112));
        assertNull(initCassa()[5]);

        CassaOrder paid = sell(112L);
        assertTrue(assertThrows(NetException.class, () -> cancelOrder(paid.getId())).getErrorForUser().contains("уже оплачен"));
    }

    @Test
    void refundsTicketOnce() throws Exception {
        CassaOrder order = sell(113L, 114L);
        List<CassaTicket> one = Collections.singletonList(order.getTicketList().get(0));
        long id = one.get(0).getId();
        assertEquals(Collections.singletonMap(id, TicketObj.HolderStatus.REFUND), refund(CassaUtil.getTicketIdListPriceMap(one, true)));
        assertEquals("Билет №" + id + " уже возвращен",
                assertThrows(NetException.class, () -> refund(CassaUtil.getTicketIdListPriceMap(one, true))).getErrorForUser());
        assertEquals(TicketObj.HolderStatus.REFUND, order(order.getId()).getTicketList().get(0).getStatus());
        assertEquals(1, seatState(plan(event(SYMPHONY)), 113), "a refunded seat is on sale again");
    }

    @Test
    void opensAndClosesShiftWithSumsPerPaymentMethod() throws Exception {
        endShift();
        Env.actualWorkShift = startShift();
        assertEquals("Смена кассира уже открыта", assertThrows(NetException.class, Desk::startShift).getErrorForUser());
        reserveCategory(ADULT, "500.00", 2);
        CassaOrder cash = createOrder("0", 1);
        confirmOrder(cash.getId(), 1);
        reserveCategory(CHILD, "250.00", 1);
        confirmOrder(createOrder("0", 2).getId(), 2);
        refund(CassaUtil.getTicketIdListPriceMap(order(cash.getId()).getTicketList().subList(0, 1), true));

        Map<Integer, Map<java.util.Currency, BigDecimal>> sums = endShift();
        assertEquals(new BigDecimal("525.00"), sums.get(1).get(Env.RUB));
        assertEquals(new BigDecimal("262.50"), sums.get(2).get(Env.RUB));
        assertNull(initCassa()[2]);
        assertEquals("Смена кассира не открыта", assertThrows(NetException.class, Desk::endShift).getErrorForUser());
    }

    @Test
    void listsOrders() throws Exception {
        CassaOrder paid = sell(115L);
        reserveSeat(116, null, "1500.00", null, null);
        CassaOrder cancelled = createOrder("0", 1);
        cancelOrder(cancelled.getId());

        Instant dayStart = LocalDate.now().atStartOfDay(Env.zoneId).toInstant();
        List<Long> today = orderList(dayStart, dayStart.plus(Duration.ofDays(1))).stream().map(CassaOrder::getId).collect(Collectors.toList());
        assertTrue(today.containsAll(Arrays.asList(paid.getId(), cancelled.getId())), today.toString());
        assertTrue(orderList(dayStart.minus(Duration.ofDays(2)), dayStart.minus(Duration.ofDays(1))).isEmpty());
        List<Long> paidIds = paidList().stream().map(CassaOrder::getId).collect(Collectors.toList());
        assertTrue(paidIds.contains(paid.getId()) && !paidIds.contains(cancelled.getId()));

        Object[] request = new Object[13];  // as MainFrame.generateWorkShiftReport asks
        request[0] = false;
        request[1] = LocalDateTime.now().minusHours(1);
        request[2] = LocalDateTime.now().plusHours(1);
        request[3] = true;
        request[6] = Env.loginUser.getAuthorityId();
        request[7] = Env.cassaUser.getFrontend().getId();
        OrderObj report = orderList1(request).stream().filter(o -> o.getId() == paid.getId()).findFirst().get();
        assertEquals("Наличные", report.getPaymentMethod().getName());
        TicketObj ticket = report.getTicketList().get(0);
        assertEquals(Arrays.asList("Москва", "Симфонический оркестр", "Партер", "5"), Arrays.asList(ticket.getActionEvent().getCityName(),
                ticket.getActionEvent().getActionName(), ticket.getCategory(), ticket.getSeatLocation().getNumber()));
        assertEquals(new BigDecimal("1575.00"), ticket.getTotalPrice());
        request[6] = 999L;
        assertTrue(orderList1(request).isEmpty());
    }

    @Test
    void refusesWrongPasswordNoSessionUnknownOrderAndLateReservation() throws Exception {
        Response wrong = auth(LOGIN, "kassa2025", Instant.now());
        assertEquals(Sales.WRONG_LOGIN, wrong.getErrorForUser());

        String authorization = Env.net.getService().getAuthorization();
        Env.net.getService().setAuthorization(null);
        try {
            assertEquals(Sales.NO_SESSION, assertThrows(NetException.class, Desk::cart).getErrorForUser());
        } finally {
            Env.net.getService().setAuthorization(authorization);
        }

        assertEquals("Заказ №999 не найден", assertThrows(NetException.class, () -> order(999)).getErrorForUser());

        reserveSeat(117, null, "1500.00", null, null);
        server.sales().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(21)));
        try {
            assertEquals(Sales.CART_EXPIRED, assertThrows(NetException.class, () -> createOrder("0", 1)).getErrorForUser());
        } finally {
            server.sales().setClock(Clock.systemDefaultZone());
        }
        assertNull(cart());
        assertEquals(1, seatState(plan(event(SYMPHONY)), 117));
    }
}
