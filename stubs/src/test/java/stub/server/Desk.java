package stub.server;

import client.cassa.Env;
import client.cassa.listeners.GetFileListener;
import client.cassa.listeners.GetSvgListener;
import client.cassa.net.NetException;
import client.cassa.net.NetManager;
import client.cassa.net.NetPoolListener;
import client.cassa.net.listener.CancelOrderListener;
import client.cassa.net.listener.ConfirmOrderListener;
import client.cassa.net.listener.CreateOrderListener;
import client.cassa.net.listener.CreateOrderTicketPdfListener;
import client.cassa.net.listener.EndWorkShiftListener;
import client.cassa.net.listener.GetCartListener;
import client.cassa.net.listener.GetCategoryPriceListListener;
import client.cassa.net.listener.GetCityActionListMapListener;
import client.cassa.net.listener.GetInitCassaListener;
import client.cassa.net.listener.GetOrderList1Listener;
import client.cassa.net.listener.GetOrderListListener;
import client.cassa.net.listener.GetOrderListener;
import client.cassa.net.listener.GetOrderPaidListListener;
import client.cassa.net.listener.RefundTicketsListener;
import client.cassa.net.listener.ReservationListener;
import client.cassa.net.listener.StartWorkShiftListener;
import client.component.auth.AuthZone;
import client.component.auth.ZoneURI;
import client.net2.DataConverter;
import client.net2.TOTPGenerator;
import client.net2.jetty.JettyNetTransport;
import client.net2.listener.NetAdapter;
import client.net2.listener.NetResultEvent;
import client.net2.listener.mode.EventMode;
import client.net2.service.TypedNetPool;
import client.net2.service.TypedNetService;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.protocol2.App;
import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.UserType;
import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.cassa.CassaCategoryPriceActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFile;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReservationCategory;
import server.protocol2.cassa.CassaReservationSeat;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaUser;
import server.protocol2.cassa.OrderStatusObj;
import server.protocol2.common.LoginUser;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.TicketObj;

/**
 * The desk's network side set up as TCassa does it (Jetty transport, the converter, a pool with
 * NetPoolListener, listeners on the Swing thread) against a TicketServer stand-in on a free port;
 * each call goes through the program's own NetManager (or the command AuthFrame, SessionRenewal and
 * TCassa send) and waits for its listener.
 */
public final class Desk {
    public static final String LOGIN = "kassir", PASSWORD = "kassa2024";
    public static final long SYMPHONY = 1000, EXCURSION = 1100, ADULT = 21, CHILD = 22, HOCKEY_SEAT = 301, KDP_SEAT = 401;
    public static TicketServer server;
    public static URI uri;
    private static JettyNetTransport transport;

    private Desk() {
    }

    public static void start(DataConverter converter) throws Exception {
        server = new TicketServer(0);
        server.start();
        uri = URI.create("http://localhost:" + server.getPort() + "/");
        transport = new JettyNetTransport(60000L);
        transport.start();
        Env.net = new TypedNetPool<>(new TypedNetService.Builder<>(uri, transport, converter, Request.class, Response.class)
                .withDefaultTimeout(TimeUnit.SECONDS.toMillis(20L)).withDefaultEventMode(EventMode.EDT_INVOKE_LATER).build());
        Env.net.addPoolListener(new NetPoolListener(zoneUri()));
        Env.zone = AuthZone.TEST;
        Env.cassaUser = null;
        Env.actualWorkShift = null;
    }

    public static void stop() {
        transport.tryStop();
        server.stop();
    }

    public static ZoneURI zoneUri() throws Exception {
        ZoneURI.Builder builder = new ZoneURI.Builder();
        for (AuthZone zone : AuthZone.values()) builder.addUris(zone, uri.toString());
        return builder.build();
    }

    public static byte[] key(String password) {
        return Seed.key(password);
    }

    /** A command as AuthFrame, SessionRenewal and TCassa send it, with the tag AuthFrame gives AUTH. */
    public static NetResultEvent<Request, Response> send(String command, Request request) throws Exception {
        CompletableFuture<NetResultEvent<Request, Response>> done = new CompletableFuture<>();
        Env.net.create(command, request).tag(new Object[]{AuthZone.TEST, null, null}).send(new NetAdapter<Request, Response>() {
            @Override
            public void onResult(NetResultEvent<Request, Response> result) {
                done.complete(result);
            }

            @Override
            public void onError(client.net2.listener.NetErrorEvent<Request, Response> error) {
                done.completeExceptionally(error.getFailure());
            }
        });
        return done.get(20, TimeUnit.SECONDS);
    }

    /** AuthFrame's AUTH with the code for the given time; the reply as AuthFrame reads it. */
    public static Response auth(String login, String password, Instant time) throws Exception {
        Request.setDefHeader(App.CASSA, Locale.getDefault(), "2.5", 7932, login, UserType.AGENT);
        byte[] totp = TOTPGenerator.generate(TOTPGenerator.Algorithm.HMAC_SHA256, key(password), time);
        return send("AUTH", Request.data(totp)).getResponse();
    }

    /** Logs in as AuthFrame does and loads the desk as MainFrame.initCassa does; the AUTH data. */
    @SuppressWarnings("unchecked")
    public static Object[] logIn() throws Exception {
        Object[] data = (Object[]) auth(LOGIN, PASSWORD, Instant.now()).getData();
        Env.net.getService().setAuthorization("Bearer " + data[0]);
        Env.loginUser = (LoginUser) data[2];
        Env.cassaUser = ((List<CassaUser>) data[4]).get(0);
        Env.actualWorkShift = (CassaCashierWorkShift) initCassa()[2];
        return data;
    }

    public static void ensureShift() throws NetException {
        if (Env.actualWorkShift == null) Env.actualWorkShift = startShift();
    }

    /** Completes from a listener's two callbacks; await gives the value or throws the NetException. */
    private static final class Result<T> extends CompletableFuture<T> {
        void fail(NetException e) {
            completeExceptionally(e);
        }

        T await() throws NetException {
            try {
                return get(20, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof NetException) throw (NetException) e.getCause();
                throw new IllegalStateException(e.getCause());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** GET_INIT_DATA: user, blanks, shift, city actions, reserve, order, fiscal. */
    public static Object[] initCassa() throws NetException {
        Result<Object[]> r = new Result<>();
        NetManager.getInitCassa(new GetInitCassaListener() {
            public void onGetInitCassa(LoginUser user, Set<String> blanks, CassaCashierWorkShift shift,
                                       Map<CassaCity, List<CassaActionActual>> map, CassaReserve reserve, CassaOrder order,
                                       server.protocol2.cassa.CassaFiscal fiscal) {
                r.complete(new Object[]{user, blanks, shift, map, reserve, order, fiscal});
            }

            public void onGetInitCassaFailed(NetException e) {
                r.fail(e);
            }
        }, 500, 500, 200);
        return r.await();
    }

    public static CassaCashierWorkShift startShift() throws NetException {
        Result<CassaCashierWorkShift> r = new Result<>();
        NetManager.startWorkShift(new StartWorkShiftListener() {
            public void onStartWorkShift(CassaCashierWorkShift shift) {
                r.complete(shift);
            }

            public void onStartWorkShiftFailed(NetException e) {
                r.fail(e);
            }
        }, null);
        return r.await();
    }

    /** END_CASHIER_WORK_SHIFT; the sums by payment method and currency. Clears Env.actualWorkShift as MainFrame does. */
    public static Map<Integer, Map<java.util.Currency, BigDecimal>> endShift() throws NetException {
        Result<Map<Integer, Map<java.util.Currency, BigDecimal>>> r = new Result<>();
        NetManager.endWorkShift(new EndWorkShiftListener() {
            public void onEndWorkShift(CassaCashierWorkShift shift, Map<Integer, Map<java.util.Currency, BigDecimal>> sums) {
                r.complete(sums);
            }

            public void onEndWorkShiftFailed(NetException e) {
                r.fail(e);
            }
        });
        Map<Integer, Map<java.util.Currency, BigDecimal>> sums = r.await();
        Env.actualWorkShift = null;
        return sums;
    }

    public static Map<CassaCity, List<CassaActionActual>> cityActions() throws NetException {
        Result<Map<CassaCity, List<CassaActionActual>>> r = new Result<>();
        NetManager.getCityActionListMap(new GetCityActionListMapListener() {
            public void onGetCityActionListMap(Map<CassaCity, List<CassaActionActual>> map) {
                r.complete(map);
            }

            public void onGetCityActionListMapFailed(NetException e) {
                r.fail(e);
            }
        });
        return r.await();
    }

    public static List<CassaCategoryPriceActual> categoryPrices(long eventId) throws NetException {
        Result<List<CassaCategoryPriceActual>> r = new Result<>();
        NetManager.getCategoryPriceList(new GetCategoryPriceListListener() {
            public void onGetCategoryPriceList(List<CassaCategoryPriceActual> list) {
                r.complete(list);
            }

            public void onGetCategoryPriceListFailed(NetException e) {
                r.fail(e);
            }
        }, eventId);
        return r.await();
    }

    private static ReservationListener reservation(Result<CassaReserve> r) {
        return new ReservationListener() {
            public void onReservation(CassaReserve reserve) {
                r.complete(reserve);
            }

            public void onReservationFailed(NetException e) {
                r.fail(e);
            }
        };
    }

    public static CassaReserve reserveSeat(long seatId, Long tariffId, String price, String fanId, Integer kdp) throws NetException {
        Result<CassaReserve> r = new Result<>();
        NetManager.reserveByPlace(reservation(r),
                Collections.singletonList(new CassaReservationSeat(seatId, tariffId, new BigDecimal(price), fanId)), kdp, null);
        return r.await();
    }

    public static CassaReserve reserveCategory(long categoryId, String price, int amount) throws NetException {
        Result<CassaReserve> r = new Result<>();
        NetManager.reserveByCategory(reservation(r),
                Collections.singletonList(new CassaReservationCategory(categoryId, null, new BigDecimal(price), amount)), null, null);
        return r.await();
    }

    public static CassaReserve unReserve(Long... ids) throws NetException {
        Result<CassaReserve> r = new Result<>();
        NetManager.unReserve(reservation(r), new HashSet<>(Arrays.asList(ids)), null);
        return r.await();
    }

    public static CassaReserve cart() throws NetException {
        Result<CassaReserve> r = new Result<>();
        NetManager.getCart(new GetCartListener() {
            public void onGetCart(CassaReserve reserve) {
                r.complete(reserve);
            }

            public void onGetCartFailed(NetException e) {
                r.fail(e);
            }
        });
        return r.await();
    }

    public static CassaOrder createOrder(String discountPercent, int paymentMethod) throws NetException {
        Result<CassaOrder> r = new Result<>();
        NetManager.createOrder(new CreateOrderListener() {
            public void onCreateOrder(CassaOrder order) {
                r.complete(order);
            }

            public void onCreateOrderFailed(NetException e) {
                r.fail(e);
            }
        }, null, "buyer@example.ru", null, "Петров Пётр", new BigDecimal(discountPercent), paymentMethod, null);
        return r.await();
    }

    public static OrderStatusObj cancelOrder(long orderId) throws NetException {
        Result<OrderStatusObj> r = new Result<>();
        NetManager.cancelOrder(new CancelOrderListener() {
            public void onCancelOrder(OrderStatusObj status) {
                r.complete(status);
            }

            public void onCancelOrderFailed(NetException e) {
                r.fail(e);
            }
        }, orderId, null);
        return r.await();
    }

    public static OrderStatusObj confirmOrder(long orderId, int paymentMethod) throws NetException {
        Result<OrderStatusObj> r = new Result<>();
        NetManager.confirmOrder(new ConfirmOrderListener() {
            public void onConfirmOrder(OrderStatusObj status) {
                r.complete(status);
            }

            public void onConfirmOrderFailed(NetException e) {
                r.fail(e);
            }
        }, orderId, paymentMethod, null);
        return r.await();
    }

    /** Reserves the seats (full price 1500.00 in the stalls of the symphony), orders and pays them in cash. */
    public static CassaOrder sell(Long... seatIds) throws NetException {
        for (Long seatId : seatIds) reserveSeat(seatId, null, "1500.00", null, null);
        CassaOrder order = createOrder("0", 1);
        confirmOrder(order.getId(), 1);
        return order(order.getId());
    }

    public static Map<Long, TicketObj.HolderStatus> refund(Map<List<Long>, BigDecimal> ticketIdListPriceMap) throws NetException {
        Result<Map<Long, TicketObj.HolderStatus>> r = new Result<>();
        NetManager.refundTickets(new RefundTicketsListener() {
            public void onRefundTickets(Map<Long, TicketObj.HolderStatus> map) {
                r.complete(map);
            }

            public void onRefundTicketsFailed(NetException e) {
                r.fail(e);
            }
        }, ticketIdListPriceMap, null);
        return r.await();
    }

    public static CassaOrder order(long orderId) throws NetException {
        Result<CassaOrder> r = new Result<>();
        NetManager.getOrder(new GetOrderListener() {
            public void onGetOrder(CassaOrder order) {
                r.complete(order);
            }

            public void onGetOrderFailed(NetException e) {
                r.fail(e);
            }
        }, orderId, null, null, null);
        return r.await();
    }

    public static List<CassaOrder> orderList(Instant start, Instant end) throws NetException {
        Result<List<CassaOrder>> r = new Result<>();
        NetManager.getOrderList(new GetOrderListListener() {
            public void onGetOrderList(List<CassaOrder> list) {
                r.complete(list);
            }

            public void onGetOrderListFailed(NetException e) {
                r.fail(e);
            }
        }, start, end, null, null, null);
        return r.await();
    }

    public static List<CassaOrder> paidList() throws NetException {
        Result<List<CassaOrder>> r = new Result<>();
        NetManager.getOrderPaidList(new GetOrderPaidListListener() {
            public void onGetOrderPaidList(List<CassaOrder> list) {
                r.complete(list);
            }

            public void onGetOrderPaidListFailed(NetException e) {
                r.fail(e);
            }
        }, null, null);
        return r.await();
    }

    public static List<OrderObj> orderList1(Object[] request) throws NetException {
        Result<List<OrderObj>> r = new Result<>();
        NetManager.getOrderList1(new GetOrderList1Listener() {
            public void onGetOrderList1(List<OrderObj> list) {
                r.complete(list);
            }

            public void onGetOrderList1Failed(NetException e) {
                r.fail(e);
            }
        }, request);
        return r.await();
    }

    public static List<CassaFile> ticketPdf(long orderId) throws NetException {
        Result<List<CassaFile>> r = new Result<>();
        NetManager.createOrderTicketPdf(new CreateOrderTicketPdfListener() {
            public void onCreateOrderTicketPdf(List<CassaFile> files) {
                r.complete(files);
            }

            public void onCreateOrderTicketPdfFailed(NetException e) {
                r.fail(e);
            }
        }, orderId, null);
        return r.await();
    }

    /** The event's hall plan, loaded as MainFrame loads it. */
    public static byte[] plan(CassaActionEventActual event) throws Exception {
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        NetManager.loadSvg(event, null, new GetSvgListener() {
            public void onGetSvg(byte[] svg) {
                done.complete(svg);
            }

            public void onGetSvgFailed(Exception e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(20, TimeUnit.SECONDS);
    }

    /** The event as GET_CITY_ACTION_LIST_MAP lists it. */
    public static CassaActionEventActual event(long eventId) throws NetException {
        for (List<CassaActionActual> actions : cityActions().values())
            for (CassaActionActual action : actions)
                for (CassaActionEventActual event : action.getActionEventList())
                    if (event.getId() == eventId) return event;
        throw new AssertionError("no event " + eventId);
    }

    /** The sbt:state of a seat on a plan. */
    public static int seatState(byte[] plan, long seatId) {
        Matcher m = Pattern.compile("sbt:id='" + seatId + "' sbt:cat='c\\d+' sbt:state='(\\d)'").matcher(new String(plan, StandardCharsets.UTF_8));
        if (!m.find()) throw new AssertionError("no seat " + seatId);
        return Integer.parseInt(m.group(1));
    }

    public static File file(String url) throws Exception {
        CompletableFuture<File> done = new CompletableFuture<>();
        NetManager.loadFile(url, new GetFileListener() {
            public void onGetFile(File file) {
                done.complete(file);
            }

            public void onGetFileFailed(Throwable e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(20, TimeUnit.SECONDS);
    }
}
