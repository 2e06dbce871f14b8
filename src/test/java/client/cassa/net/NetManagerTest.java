package client.cassa.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import client.cassa.Env;
import client.cassa.net.listener.EndWorkShiftListener;
import client.net2.DataConverter;
import client.net2.NetCommand;
import client.net2.io.SerializationDataConverter;
import client.net2.jetty.JettyNetTransport;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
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
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.onenio.OneNioSerializer;

/** NetManager over TypedNetPool against a small HTTP handler speaking the client.net2 wire rules. */
class NetManagerTest {
    private static final long SERVER_TIME = 1_700_000_000_000L;
    private static JettyNetTransport transport;
    private static HttpServer server;
    /** What the handler answers: the decoded request to [reply command, Response]. */
    private static volatile Function<Request, Object[]> reply;
    private static volatile String seenCommand, seenAuthorization, seenLogin;

    @BeforeAll
    static void start() throws Exception {
        transport = new JettyNetTransport(5000L);
        transport.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", NetManagerTest::handle);
        server.start();
        Request.setDefHeader(App.CASSA, Locale.getDefault(), "2.5", 7932, "ivan", UserType.AGENT);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        transport.tryStop();
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        DataConverter converter = new OneNioDataConverter().getContentType().equals(type) ? new OneNioDataConverter() : new SerializationDataConverter();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        Request request = converter.fromBytes(body.toByteArray(), Request.class);
        seenCommand = ex.getRequestHeaders().getFirst("X-Command");
        seenAuthorization = ex.getRequestHeaders().getFirst("Authorization");
        seenLogin = request.getHeader().getLogin();
        Object[] answer = reply.apply(request);
        byte[] bytes = converter.toBytes(answer[1]);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Command", (String) answer[0]);
        ex.getResponseHeaders().set("X-Server-Time", String.valueOf(SERVER_TIME));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void useNet(URI uri, DataConverter converter) {
        TypedNetService<Request, Response> service = new TypedNetService.Builder<>(uri, transport, converter, Request.class, Response.class)
                .withDefaultTimeout(TimeUnit.SECONDS.toMillis(5L)).withDefaultEventMode(EventMode.EDT_INVOKE_LATER).build();
        Env.net = new TypedNetPool<>(service);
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

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void commandCarriesRequestAndDecodedResponse(boolean oneNio) throws Exception {
        // TCassa's own rule: one-nio only up to Java 23
        assumeTrue(!oneNio || Utils.getJavaMajorVersion() <= 23);
        if (oneNio) OneNioSerializer.init(true);
        useNet(serverUri(), oneNio ? new OneNioDataConverter() : new SerializationDataConverter());
        Env.net.getService().setAuthorization("Bearer t1");
        CompletableFuture<Object> serverTime = new CompletableFuture<>();
        Env.net.addPoolListener(new TypedNetPoolListener<Request, Response>() {
            public void onState(NetCommand<Request, Response> c, NetEvent<Request, Response> e, NetState s) {}
            public void onResult(NetCommand<Request, Response> c, NetResultEvent<Request, Response> r) {
                serverTime.complete(r.getTelemetry().getServerTime());
            }
            public void onError(NetCommand<Request, Response> c, NetErrorEvent<Request, Response> e) {}
        });
        Map<Currency, BigDecimal> sums = Collections.singletonMap(Currency.getInstance("RUB"), new BigDecimal("150.00"));
        reply = r -> new Object[]{"END_CASHIER_WORK_SHIFT", Response.success(new Object[]{new CassaCashierWorkShift(7L), Collections.singletonMap(1, sums)})};

        Object[] got = endWorkShift().get(10, TimeUnit.SECONDS);

        assertEquals("END_CASHIER_WORK_SHIFT", seenCommand);
        assertEquals("Bearer t1", seenAuthorization);
        assertEquals("ivan", seenLogin);
        assertEquals(7L, ((CassaCashierWorkShift) got[0]).getCassaSessionId());
        @SuppressWarnings("unchecked")
        Map<Integer, Map<Currency, BigDecimal>> totals = (Map<Integer, Map<Currency, BigDecimal>>) got[1];
        assertSame(Env.RUB, totals.get(1).keySet().iterator().next());
        assertEquals(new BigDecimal("150.00"), totals.get(1).get(Env.RUB));
        assertTrue((Boolean) got[2], "EDT_INVOKE_LATER listener runs on the Swing thread");
        assertEquals(java.time.Instant.ofEpochMilli(SERVER_TIME), serverTime.get(10, TimeUnit.SECONDS));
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
    }

    @Test
    void refusedConnectionReachesOnError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        useNet(URI.create("http://127.0.0.1:" + port + "/"), new SerializationDataConverter());
        NetException e = (NetException) endWorkShift().get(10, TimeUnit.SECONDS)[0];
        assertNull(e.getErrorForUser());
        assertInstanceOf(ConnectException.class, e.getCause());
    }
}
