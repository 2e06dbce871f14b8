package client.cassa.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import client.cassa.Env;
import client.cassa.listeners.GetFileListener;
import client.cassa.net.listener.EndWorkShiftListener;
import client.cassa.net.listener.GetInitCassaListener;
import client.net2.DataConverter;
import client.net2.NetCommand;
import client.net2.io.SerializationDataConverter;
import client.net2.jetty.JettyNetTransport;
import client.net2.listener.LatchNetListener;
import client.net2.listener.NetAdapter;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.listener.TypedNetPoolListener;
import client.net2.listener.mode.EventMode;
import client.net2.onenio.OneNioDataConverter;
import client.net2.service.TypedNetPool;
import client.net2.service.TypedNetService;
import client.utils.Utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import server.protocol2.App;
import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.UserType;
import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.cassa.CassaCategoryPrice;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaSeatLocation;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaSeatReserve;
import server.protocol2.cassa.CassaTariff;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.cassa.CassaUser;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.cassa.OrderStatusObj;
import server.protocol2.common.KindObj;
import server.protocol2.common.LoginUser;
import server.protocol2.common.PaymentMethodObj;
import server.protocol2.onenio.OneNioSerializer;
import server.protocol2.reporter.TicketObj;

/** NetManager over TypedNetPool against a small HTTP handler speaking the client.net2 wire rules. */
class NetManagerTest {
    /**
     * Fixed so the pool log's "result ... at" entries can be compared exactly; the handler sends
     * it in every X-Server-Time header.
     */
    private static final long SERVER_TIME = 1_700_000_000_000L;
    private static JettyNetTransport transport;
    private static HttpServer server;
    /** What the handler answers: the decoded request to [reply command, Response]. */
    private static volatile Function<Request, Object[]> reply;
    /**
     * Volatile because the HttpServer handler thread writes these and the test thread reads them.
     */
    private static volatile String seenCommand, seenAuthorization, seenLogin;
    private static volatile Object seenData;
    /** What the pool listener heard, in order. */
    private static final List<String> poolLog = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        transport = new JettyNetTransport(5000L);
        transport.start();
        // Port 0 takes any free port, and serverUri reads back the real one; a backlog of 0 leaves
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", NetManagerTest::handle);
        server.start();
        // The login set here is what the handler records as seenLogin.
        Request.setDefHeader(App.CASSA, new Locale("ru", "RU"), "2.5", 7932, "ivan", UserType.AGENT);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        transport.tryStop();
    }

    /**
     * Answers in the format the request came in: one-nio when the Content-Type is one-nio's, Java
     * serialization for anything else.
     */
    private static void handle(HttpExchange ex) throws java.io.IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        DataConverter converter = new OneNioDataConverter().getContentType().equals(type) ? new OneNioDataConverter() : new SerializationDataConverter();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            // Reads until end of stream, so the whole body is decoded even when it spans several
            // reads.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        Request request = converter.fromBytes(body.toByteArray(), Request.class);
        // Recorded before reply runs, so the values are visible even while a reply hangs.
        seenCommand = ex.getRequestHeaders().getFirst("X-Command");
        seenAuthorization = ex.getRequestHeaders().getFirst("Authorization");
        seenLogin = request.getHeader().getLogin();
        seenData = request.getData();
        Object[] answer = reply.apply(request);
        byte[] bytes = converter.toBytes(answer[1]);
        // Echoing the request's Content-Type makes the client decode with the converter it encoded
        // with.
        ex.getResponseHeaders().set("Content-Type", type);
        // The command comes from the test's reply rather than the request, so a test can answer
        // with a command other than the one sent.
        ex.getResponseHeaders().set("X-Command", (String) answer[0]);
        ex.getResponseHeaders().set("X-Server-Time", String.valueOf(SERVER_TIME));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Env.net as TCassa sets it up, with a pool listener writing to poolLog. */
    private static void useNet(URI uri, DataConverter converter) {
        // Listeners run on the Swing thread by default; a command can override this, as the logout
        // test does with STANDARD.
        TypedNetService<Request, Response> service = new TypedNetService.Builder<>(uri, transport, converter, Request.class, Response.class)
                .withDefaultTimeout(TimeUnit.SECONDS.toMillis(5L)).withDefaultEventMode(EventMode.EDT_INVOKE_LATER).build();
        Env.net = new TypedNetPool<>(service);
        poolLog.clear();
        Env.net.addPoolListener(new TypedNetPoolListener<Request, Response>() {
            public void onState(NetCommand<Request, Response> c, NetEvent<Request, Response> e, NetState s) {
                poolLog.add(c.getCommand() + " " + s);
            }

            public void onResult(NetCommand<Request, Response> c, NetResultEvent<Request, Response> r) {
                // The server time seen here is the handler's X-Server-Time header, so it always
                // equals SERVER_TIME.
                poolLog.add("result " + r.getCommand() + " at " + r.getTelemetry().getServerTime().toEpochMilli());
            }

            public void onError(NetCommand<Request, Response> c, NetErrorEvent<Request, Response> e) {
                poolLog.add("error " + c.getCommand());
            }
        });
    }

    private static URI serverUri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Ends the work shift through NetManager; completes with the shift and totals, or with the failure. */
    private static CompletableFuture<Object[]> endWorkShift() {
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        NetManager.endWorkShift(new EndWorkShiftListener() {
            @Override
            public void onEndWorkShift(CassaCashierWorkShift shift, Map<Integer, Map<Currency, BigDecimal>> totals) {
                done.complete(new Object[]{shift, totals, SwingUtilities.isEventDispatchThread()});
            }

            @Override
            public void onEndWorkShiftFailed(NetException exception) {
                done.complete(new Object[]{exception, null, SwingUtilities.isEventDispatchThread()});
            }
        });
        return done;
    }

    /** GET_INIT_DATA as the server sends it: user, blanks, shift, actions by city, reserve, order, fiscal data. */
    private static Object[] initData() {
        Currency rub = Currency.getInstance("RUB");
        CassaCity city = new CassaCity(1L, "Москва");
        CassaVenue venue = new CassaVenue(2L, "Зал", "ул. Тверская, 1", city);
        LocalDateTime showTime = LocalDateTime.of(2030, 5, 1, 19, 0);
        CassaActionEventActual eventActual = new CassaActionEventActual(21L, showTime, venue, rub, false, false, false,
                "http://127.0.0.1:8480/plan/21.svg", false);
        CassaActionActual actionActual = new CassaActionActual(10L, "Концерт", "http://127.0.0.1:8480/img/10.png", "12+", "ООО Концерт",
                "7701", "+7 495 000-00-00", Collections.singletonList(eventActual), new KindObj(1, "Концерты"), new BigDecimal("500.00"), false);
        Map<CassaCity, List<CassaActionActual>> cityActions = new HashMap<>();
        cityActions.put(city, Collections.singletonList(actionActual));

        CassaAction<CassaActionEvent> action = new CassaAction<>(10L, "Концерт", "", "12+", "ООО Концерт", "7701", "",
                Collections.singletonList(new CassaActionEvent(21L, showTime, venue, rub, false, false, false)));
        CassaCategoryPrice stalls = new CassaCategoryPrice(3L, "Партер", new BigDecimal("500.00"), true);
        CassaTariff child = new CassaTariff(8L, "Детский", new BigDecimal("250.00"));
        Map<Long, List<CassaSeatReserve>> seatMap = new HashMap<>();
        seatMap.put(21L, Collections.singletonList(new CassaSeatReserve(101L, stalls, child, new CassaSeatLocation("A", "1", "5"), BigDecimal.TEN)));
        CassaReserve reserve = new CassaReserve(Collections.singletonList(action), seatMap, new BigDecimal("250.00"), BigDecimal.TEN, Duration.ofMinutes(15L));

        CassaSeatOrder seat = new CassaSeatOrder(102L, action, stalls, null, new CassaSeatLocation("A", "1", "6"), BigDecimal.ZERO, BigDecimal.TEN);
        CassaTicket ticket = new CassaTicket(501L, seat, new BigDecimal("500.00"), new BigDecimal("510.00"), TicketObj.HolderStatus.REFUND,
                "4600000000019", "barcode", "qr");
        CassaOrder order = new CassaOrder(77L, Instant.ofEpochSecond(1_900_000_000L), new OrderStatusObj(2, "Оплачен"), new PaymentMethodObj(1, "Наличные"),
                null, rub, new BigDecimal("500.00"), BigDecimal.ZERO, BigDecimal.TEN, new BigDecimal("510.00"), Duration.ofMinutes(10L),
                Collections.singletonList(seat), Collections.singletonList(ticket));
        return new Object[]{new LoginUser(3L, "ООО Агент", "ivan@example.com", "Иванов", "Иван"),
                new HashSet<>(Arrays.asList("A4", "Термо")), new CassaCashierWorkShift(7L, Instant.EPOCH, null), cityActions, reserve, order, new CassaFiscal(1, 5, 3)};
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void initDataCrossesTheWireInEitherFormat(boolean oneNio) throws Exception {
        // TCassa's own rule: one-nio only up to Java 23
        assumeTrue(!oneNio || Utils.getJavaMajorVersion() <= 23);
        if (oneNio) OneNioSerializer.init(true);
        useNet(serverUri(), oneNio ? new OneNioDataConverter() : new SerializationDataConverter());
        // Expected back at the handler as the Authorization header.
        Env.net.getService().setAuthorization("Bearer t1");
        // Frontend id 5, token "tok", user 9 and session "sess" are expected in the request data,
        // after a leading null.
        Env.cassaUser = new CassaUser(new CassaUser.Frontend(5L, "Касса", "tok"), 9L, "sess");
        Env.actualWorkShift = null;
        // The answer ignores the request, so the assertions below check only what the client sent.
        reply = r -> new Object[]{"GET_INIT_DATA", Response.success(initData())};
        CompletableFuture<Object[]> done = new CompletableFuture<>();

        NetManager.getInitCassa(new GetInitCassaListener() {
            @Override
            public void onGetInitCassa(LoginUser user, Set<String> blanks, CassaCashierWorkShift shift,
                                       Map<CassaCity, List<CassaActionActual>> cityActions, CassaReserve reserve, CassaOrder order, CassaFiscal fiscal) {
                done.complete(new Object[]{user, blanks, shift, cityActions, reserve, order, fiscal, SwingUtilities.isEventDispatchThread()});
            }

            @Override
            public void onGetInitCassaFailed(NetException exception) {
                done.completeExceptionally(exception);
            }
        }, 200, 2, 50);
        Object[] got = done.get(10, TimeUnit.SECONDS);

        assertEquals("GET_INIT_DATA", seenCommand);
        assertEquals("Bearer t1", seenAuthorization);
        assertEquals("ivan", seenLogin);
        // The request data arrives as an Object[], so its order is part of the wire rule.
        assertEquals(Arrays.asList(null, 5L, "tok", 9L, "sess", 200, 2, 50), Arrays.asList((Object[]) seenData));
        assertTrue((Boolean) got[7], "EDT_INVOKE_LATER listener runs on the Swing thread");
        // A successful call logs STARTED and COMPLETED, then the result carrying the server's
        // time, and nothing else.
        assertEquals(Arrays.asList("GET_INIT_DATA STARTED", "GET_INIT_DATA COMPLETED", "result GET_INIT_DATA at " + SERVER_TIME), poolLog);

        assertEquals("ivan@example.com", ((LoginUser) got[0]).getEmail());
        assertEquals(new HashSet<>(Arrays.asList("A4", "Термо")), got[1]);
        assertEquals(7L, ((CassaCashierWorkShift) got[2]).getCassaSessionId());
        @SuppressWarnings("unchecked")
        CassaActionActual action = ((Map<CassaCity, List<CassaActionActual>>) got[3]).get(new CassaCity(1L, "Москва")).get(0);
        assertEquals(LocalDateTime.of(2030, 5, 1, 19, 0), action.getActionEventList().get(0).getShowTime());
        assertSame(Env.RUB, action.getActionEventList().get(0).getCurrency(), "currencies are compared by reference");
        CassaSeatReserve reserved = ((CassaReserve) got[4]).getSeatMap().get(21L).get(0);
        assertEquals(new CassaTariff(8L, "Детский", new BigDecimal("250.00")), reserved.getTariff());
        assertEquals(Duration.ofMinutes(15L), ((CassaReserve) got[4]).getCartTimeout());
        CassaOrder order = (CassaOrder) got[5];
        assertSame(Env.RUB, order.getCurrency());
        assertEquals(TicketObj.HolderStatus.REFUND, order.getTicketList().get(0).getStatus());
        assertEquals("6", order.getTicketList().get(0).getSeat().getLocation().getNumber());
        assertEquals(3, ((CassaFiscal) got[6]).getPaymentAgentId());
    }

    @Test
    void otherCommandOrRefusalReachesFailed() throws Exception {
        useNet(serverUri(), new SerializationDataConverter());
        reply = r -> new Object[]{"START_CASHIER_WORK_SHIFT", Response.success(null)};
        NetException mismatch = (NetException) endWorkShift().get(10, TimeUnit.SECONDS)[0];
        assertTrue(mismatch.getErrorForUser().contains("не совпадают"), mismatch.getErrorForUser());

        reply = r -> new Object[]{"END_CASHIER_WORK_SHIFT", Response.failure("Смена уже закрыта", new IllegalStateException("closed"))};
        NetException refused = (NetException) endWorkShift().get(10, TimeUnit.SECONDS)[0];
        assertEquals("Смена уже закрыта", refused.getErrorForUser());
        assertTrue(refused.getExceptionStackTrace().contains("IllegalStateException: closed"));

        // Both answers arrived over HTTP, so the pool still logs them as results; only
        // NetManager's listener sees a failure.
        List<String> results = new ArrayList<>(poolLog);
        results.removeIf(s -> !s.startsWith("result"));
        assertEquals(Arrays.asList("result START_CASHIER_WORK_SHIFT at " + SERVER_TIME, "result END_CASHIER_WORK_SHIFT at " + SERVER_TIME), results);
    }

    @Test
    void refusedConnectionReachesOnError() throws Exception {
        // The port is bound, then released, so nothing listens on it and the connection is
        // refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        useNet(URI.create("http://127.0.0.1:" + port + "/"), new SerializationDataConverter());
        NetException e = (NetException) endWorkShift().get(10, TimeUnit.SECONDS)[0];
        // A transport failure has no message for the user; the ConnectException is kept as the
        // cause.
        assertNull(e.getErrorForUser());
        assertInstanceOf(ConnectException.class, e.getCause());
        // Unlike a refusal from the server, a failed connection reaches the pool as FAILED and
        // onError.
        assertEquals(Arrays.asList("END_CASHIER_WORK_SHIFT STARTED", "END_CASHIER_WORK_SHIFT FAILED", "error END_CASHIER_WORK_SHIFT"), poolLog);
    }

    @Test
    void malformedImageUrlReachesFailed() throws Exception {
        useNet(serverUri(), new SerializationDataConverter());
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        // The unclosed IPv6 bracket makes the address invalid; the IllegalArgumentException must
        // reach onGetFileFailed rather than be thrown to the caller.
        NetManager.loadFile("http://[bad/poster.png", new GetFileListener() {
            @Override
            public void onGetFile(File file) {
                failed.complete(null);
            }

            @Override
            public void onGetFileFailed(Throwable e) {
                failed.complete(e);
            }
        }, false);
        assertInstanceOf(IllegalArgumentException.class, failed.get(10, TimeUnit.SECONDS));
    }

    @Test
    void logoutOnExitGivesUpOnAHangingServer() throws Exception {
        useNet(serverUri(), new SerializationDataConverter());
        // Holds the handler for up to 10 s, far past the 300 ms timeout. Counting down afterwards
        // frees the server thread before the next test.
        CountDownLatch hang = new CountDownLatch(1);
        reply = r -> {
            try {
                hang.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            return new Object[]{"LOGOUT", Response.success(null)};
        };
        CompletableFuture<Object[]> failure = new CompletableFuture<>();
        LatchNetListener<Request, Response> listener = new LatchNetListener<>(new NetAdapter<Request, Response>() {
            @Override
            public void onError(NetErrorEvent<Request, Response> error) {
                failure.complete(new Object[]{error.getFailure(), SwingUtilities.isEventDispatchThread()});
            }
        });

        // as TCassa's shutdown hook sends it
        Env.net.create("LOGOUT", Request.empty()).eventMode(EventMode.STANDARD).timeout(300L).send(listener);
        listener.awaitUninterruptibly();
        hang.countDown();

        // awaitUninterruptibly returns only after onError has run, so the future is already
        // complete.
        assertTrue(failure.isDone());
        assertInstanceOf(TimeoutException.class, failure.get()[0]);
        assertFalse((Boolean) failure.get()[1], "STANDARD listener runs on the network thread");
        assertEquals(Arrays.asList("LOGOUT STARTED", "LOGOUT FAILED", "error LOGOUT"), poolLog);
    }
}
