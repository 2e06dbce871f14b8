/*
 * Stand-in: the state and the commands of the ticket server stand-in. Everything lives in memory,
 * seeded from Seed: sessions, each cashier's cart and work shift, the seats and places taken,
 * orders and their tickets. Each command reads the payload NetManager (or AuthFrame, SessionRenewal,
 * TCassa) sends and answers what client.cassa.net.NetAdapter (or that caller) reads; refusals are
 * Response.failure with a message for the cashier.
 */
package stub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import client.net2.TOTPGenerator;

import report.utils.DateFormats;

import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.cassa.CassaCategoryPrice;
import server.protocol2.cassa.CassaCategoryPriceActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFile;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReservationCategory;
import server.protocol2.cassa.CassaReservationSeat;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaSeatLocation;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaSeatReserve;
import server.protocol2.cassa.CassaTariff;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.cassa.CassaUser;
import server.protocol2.cassa.OrderStatusObj;
import server.protocol2.common.AcquiringObj;
import server.protocol2.common.FrontendType;
import server.protocol2.common.GatewayObj;
import server.protocol2.common.PaymentMethodObj;
import server.protocol2.common.UserMessage;
import server.protocol2.reporter.ActionEventObj;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.RAgent;
import server.protocol2.reporter.RFrontend;
import server.protocol2.reporter.SeatLocationObj;
import server.protocol2.reporter.TicketObj;
import server.protocol2.reporter.TicketObj.HolderStatus;

final class Sales {
    static final String WRONG_LOGIN = "Неверный логин или пароль";
    static final String NO_SESSION = "Нет сеанса работы: войдите в Кассу заново";
    static final String CART_EXPIRED = "Время брони истекло, места сняты с брони";
    private static final Currency RUB = Currency.getInstance("RUB");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final GatewayObj NO_GATEWAY = GatewayObj.getInstance(0, 0, "Без ВБС", "Без ВБС", null, null);
    private static final String BARCODE_IMG = Pictures.pngDataUri(200, 60);
    private static final String QR_CODE_IMG = Pictures.pngDataUri(120, 120);

    private final Seed seed;
    private final String baseUrl;
    private Clock clock = Clock.systemDefaultZone();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Cashier> cashiers = new HashMap<>();
    /**
     * The user session id (CassaUser) of each login, kept across logins: the desk's re-login after an
     * expired session (AuthDialog) keeps the CassaUser it has.
     */
    private final Map<String, String> userSessions = new HashMap<>();
    /** Seats (by seat id) and places without seats (by their own id) in a cart, an order or sold. */
    private final Map<Long, Place> taken = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Ticket> tickets = new HashMap<>();
    private long nextPlaceId = 1_000_001, nextOrderId = 5001, nextTicketId = 900_001, nextShiftId = 71;

    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static final class Session {
        String token;
        Seed.User user;
        String sessionId;
        Instant expires;
    }

    private static final class Cashier {
        Seed.User user;
        final List<Place> cart = new ArrayList<>();
        Instant cartExpires;
        /** The cart was emptied because its time ran out (CREATE_ORDER and UN_RESERVE say so). */
        boolean cartExpired;
        @Nullable Shift shift;
    }

    private static final class Shift {
        long id;
        Instant start;
        final Map<Integer, Map<Currency, BigDecimal>> sums = new HashMap<>();
    }

    private static final class Place {
        long id;
        Seed.Event event;
        Seed.Category category;
        @Nullable CassaTariff tariff;
        @Nullable Seed.Seat seat;
        @Nullable String fanId;
        BigDecimal price;
        BigDecimal discount = BigDecimal.ZERO.setScale(2);
        BigDecimal charge = BigDecimal.ZERO.setScale(2);
        boolean sold;

        BigDecimal total() {
            return price.subtract(discount).add(charge);
        }
    }

    private static final class Order {
        long id;
        Cashier cashier;
        Instant date;
        int status = 1;
        /** Cancelled because its time ran out. */
        boolean timedOut;
        @Nullable Integer paymentMethod;
        String fullName, email, phone;
        List<Place> places;
        Instant expires;
        @Nullable Instant paid;
        final List<Ticket> tickets = new ArrayList<>();
    }

    private static final class Ticket {
        long id;
        Order order;
        Place place;
        HolderStatus status = HolderStatus.SOLD;
        @Nullable ZonedDateTime refundDate;

        String barcode() {
            return String.format("29%011d", id);
        }
    }

    Sales(@NotNull Seed seed, @NotNull String baseUrl) {
        this.seed = seed;
        this.baseUrl = baseUrl;
    }

    /** For tests: the server's clock (TOTP check, reservation and order times). */
    synchronized void setClock(@NotNull Clock clock) {
        this.clock = clock;
    }

    synchronized long now() {
        return clock.millis();
    }

    /** Runs one command; never throws. */
    @NotNull
    synchronized Response handle(@NotNull String command, @Nullable String authorization, @NotNull Request request) {
        try {
            sweep();
            if (command.equals("AUTH")) return Response.success(auth(request));
            if (command.equals("RESET_PASS")) return Response.success(resetPass(request));
            Session session = session(authorization);
            Cashier c = cashiers.computeIfAbsent(session.user.login, k -> {
                Cashier cashier = new Cashier();
                cashier.user = session.user;
                return cashier;
            });
            Object[] a = request.getData() instanceof Object[] ? (Object[]) request.getData() : new Object[0];
            switch (command) {
                case "REFRESH":
                    sessions.remove(session.token);
                    Session renewed = newSession(session.user, session.sessionId);
                    return Response.success(new Object[]{renewed.token, sessionTime()});
                case "LOGOUT":
                    sessions.remove(session.token);
                    return Response.success(null);
                case "GET_INIT_DATA":
                    frontend(c, a[1], a[2]);
                    user(c, session, a[3], a[4]);
                    return Response.success(new Object[]{c.user.loginUser, new LinkedHashSet<>(seed.blanks),
                            c.shift == null ? null : new CassaCashierWorkShift(c.shift.id, c.shift.start, null), cityActionMap(), reserve(c),
                            pendingOrder(c), seed.fiscal});
                case "START_CASHIER_WORK_SHIFT":
                    if (c.shift != null) throw new Refusal("Смена кассира уже открыта");
                    c.shift = new Shift();
                    c.shift.id = nextShiftId++;
                    c.shift.start = clock.instant();
                    return Response.success(new CassaCashierWorkShift(c.shift.id, c.shift.start, null));
                case "END_CASHIER_WORK_SHIFT":
                    return Response.success(endShift(c));
                case "GET_CITY_ACTION_LIST_MAP":
                    frontend(c, a[0], a[1]);
                    return Response.success(cityActionMap());
                case "GET_CATEGORY_PRICE_LIST":
                    frontend(c, a[0], a[1]);
                    return Response.success(categoryPrices(event((Long) a[2])));
                case "RESERVE":
                    identity(c, session, a);
                    return Response.success(reserve(c, list(a[5]), list(a[6]), (Integer) a[7]));
                case "UN_RESERVE":
                    identity(c, session, a);
                    return Response.success(unReserve(c, (Collection<?>) a[5]));
                case "GET_RESERVE":
                    frontend(c, a[0], a[1]);
                    user(c, session, a[2], a[3]);
                    return Response.success(reserve(c));
                case "CREATE_ORDER":
                    identity(c, session, a);
                    return Response.success(createOrder(c, (String) a[6], (String) a[7], (String) a[8], (BigDecimal) a[9], (Integer) a[10]));
                case "CANCEL_ORDER":
                    shift(c, a[0]);
                    frontend(c, a[1], a[2]);
                    return Response.success(cancelOrder(order(c, a[3])));
                case "CONFIRM_ORDER":
                    shift(c, a[0]);
                    frontend(c, a[1], a[2]);
                    return Response.success(confirmOrder(c, order(c, a[3]), (Integer) a[4]));
                case "REFUND_TICKET_PRICE_MAP":
                    return Response.success(refund(c, (Map<?, ?>) a[0]));
                case "GET_ORDER":
                    return Response.success(cassaOrder(order(c, a[0])));
                case "GET_ORDER_LIST":
                    return Response.success(orderList(c, (Instant) a[0], (Instant) a[1], false));
                case "GET_ORDER_PAID_LIST":
                    return Response.success(orderList(c, (Instant) a[0], (Instant) a[1], true));
                case "GET_ORDER_LIST_1":
                    return Response.success(reportOrders((LocalDateTime) a[1], (LocalDateTime) a[2], (Long) a[6], (Long) a[7]));
                case "CREATE_ORDER_TICKET_PDF":
                    frontend(c, a[0], a[1]);
                    return Response.success(ticketPdf(order(c, a[2]), (String) a[3]));
                default:
                    throw new Refusal("Неизвестная команда " + command);
            }
        } catch (Refusal e) {
            return Response.failure(e.getMessage(), null);
        } catch (RuntimeException e) {
            return Response.failure("Ошибка сервера: " + e, e);
        }
    }

    /** The hall plan with each seat's state; null - no such event with seats. */
    @Nullable
    synchronized byte[] plan(long eventId) {
        sweep();
        Seed.Event event = seed.events.get(eventId);
        if (event == null || !event.seated()) return null;
        return Pictures.plan(event, seat -> {
            Place place = taken.get(seat.id);
            return place == null ? 1 : place.sold ? 3 : 2;
        });
    }

    /** Releases carts and unpaid orders whose time has run out. */
    private void sweep() {
        Instant now = clock.instant();
        for (Cashier c : cashiers.values()) {
            if (!c.cart.isEmpty() && now.isAfter(c.cartExpires)) {
                c.cart.forEach(p -> taken.remove(p.id));
                c.cart.clear();
                c.cartExpired = true;
            }
        }
        for (Order o : orders.values()) {
            if (o.status == 1 && now.isAfter(o.expires)) {
                o.places.forEach(p -> taken.remove(p.id));
                o.status = 3;
                o.timedOut = true;
            }
        }
    }

    // Sessions ///////////////////////////////////////////////////////////////////////////////////

    /** AuthFrame's AUTH: the TOTP code of the user's key for the server's time (or the step before). */
    private Object[] auth(Request request) {
        Seed.User user = request.getHeader() == null ? null : seed.users.get(request.getHeader().getLogin());
        if (user == null || !(request.getData() instanceof byte[])) throw new Refusal(WRONG_LOGIN);
        byte[] code = (byte[]) request.getData();
        byte[] key = Seed.key(user.password);
        Instant now = clock.instant();
        if (!MessageDigest.isEqual(code, TOTPGenerator.generate(TOTPGenerator.Algorithm.HMAC_SHA256, key, now))
                && !MessageDigest.isEqual(code, TOTPGenerator.generate(TOTPGenerator.Algorithm.HMAC_SHA256, key, now.minusSeconds(30))))
            throw new Refusal(WRONG_LOGIN);
        Session session = newSession(user, userSessions.computeIfAbsent(user.login, k -> UUID.randomUUID().toString()));
        List<CassaUser> frontendUsers = new ArrayList<>();
        frontendUsers.add(new CassaUser(seed.frontends.get(user.frontendId), user.userId, session.sessionId));
        return new Object[]{session.token, sessionTime(), user.loginUser, seed.messages.toArray(new UserMessage[0]), frontendUsers};
    }

    private String resetPass(Request request) {
        String login = request.getHeader() == null ? "" : request.getHeader().getLogin();
        Seed.User user = seed.users.get(login);
        if (user == null) throw new Refusal("Пользователь с логином «" + login + "» не найден");
        String email = user.loginUser.getEmail();
        return "Инструкция по восстановлению пароля отправлена на " + email.charAt(0) + "***" + email.substring(email.indexOf('@'));
    }

    private Session newSession(Seed.User user, String sessionId) {
        Session session = new Session();
        session.token = UUID.randomUUID().toString();
        session.user = user;
        session.sessionId = sessionId;
        session.expires = clock.instant().plus(sessionTime());
        sessions.put(session.token, session);
        return session;
    }

    private Duration sessionTime() {
        return Duration.ofMinutes(seed.option("sessionMinutes"));
    }

    private Session session(@Nullable String authorization) {
        Session session = authorization != null && authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7)) : null;
        if (session == null || clock.instant().isAfter(session.expires)) throw new Refusal(NO_SESSION);
        return session;
    }

    // Identity in the payloads /////////////////////////////////////////////////////////////////////

    /** Shift id, frontend id and token, user id and user session, as NetManager.getIdentity sends them. */
    private void identity(Cashier c, Session session, Object[] a) {
        shift(c, a[0]);
        frontend(c, a[1], a[2]);
        user(c, session, a[3], a[4]);
    }

    private Shift shift(Cashier c, Object shiftId) {
        if (c.shift == null) throw new Refusal("Смена кассира не открыта");
        if (shiftId != null && (Long) shiftId != c.shift.id) throw new Refusal("Смена кассира №" + shiftId + " уже закрыта");
        return c.shift;
    }

    private void frontend(Cashier c, Object id, Object token) {
        CassaUser.Frontend frontend = seed.frontends.get(c.user.frontendId);
        if (!Long.valueOf(frontend.getId()).equals(id) || !frontend.getToken().equals(token))
            throw new Refusal("Интерфейс продаж не найден");
    }

    private void user(Cashier c, Session session, Object userId, Object sessionId) {
        if (!Long.valueOf(c.user.userId).equals(userId) || !session.sessionId.equals(sessionId))
            throw new Refusal("Кассир не найден: войдите в Кассу заново");
    }

    // Events //////////////////////////////////////////////////////////////////////////////////////

    private Map<CassaCity, List<CassaActionActual>> cityActionMap() {
        LocalDateTime now = LocalDateTime.now(clock);
        Map<CassaCity, List<CassaActionActual>> map = new LinkedHashMap<>();
        for (CassaCity city : seed.cities.values()) {
            List<CassaActionActual> actions = new ArrayList<>();
            for (Seed.Action action : seed.actions.values()) {
                List<CassaActionEventActual> events = new ArrayList<>();
                BigDecimal minPrice = null;
                for (Seed.Event e : action.events) {
                    if (!e.city.equals(city) || !e.showTime.isAfter(now)) continue;
                    events.add(new CassaActionEventActual(e.id, e.showTime, e.venue, RUB, e.fanId, false, false,
                            e.seated() ? baseUrl + "plan?event=" + e.id : null, e.seated() && e.unseated()));
                    for (Seed.Category category : e.categories) {
                        minPrice = min(minPrice, category.price);
                        for (CassaTariff tariff : category.tariffs) minPrice = min(minPrice, tariff.getPrice());
                    }
                }
                if (!events.isEmpty())
                    actions.add(new CassaActionActual(action.id, action.name, poster(action), action.age, action.legalOwner,
                            action.legalOwnerInn, action.legalOwnerPhone, events, action.kind, minPrice, action.kdp != null));
            }
            map.put(city, actions);
        }
        return map;
    }

    private static BigDecimal min(@Nullable BigDecimal a, BigDecimal b) {
        return a == null || b.compareTo(a) < 0 ? b : a;
    }

    private String poster(Seed.Action action) {
        return baseUrl + "poster/" + action.id + ".png";
    }

    private Seed.Event event(long id) {
        Seed.Event event = seed.events.get(id);
        if (event == null) throw new Refusal("Событие №" + id + " не найдено");
        return event;
    }

    private List<CassaCategoryPriceActual> categoryPrices(Seed.Event event) {
        List<CassaCategoryPriceActual> list = new ArrayList<>();
        for (Seed.Category category : event.categories)
            if (!category.placement)
                list.add(new CassaCategoryPriceActual(category.id, category.name, category.price, false, available(category, 0),
                        null, new ArrayList<>(category.tariffs)));
        return list;
    }

    private int available(Seed.Category category, long pending) {
        return (int) (category.places - pending - taken.values().stream().filter(p -> p.category == category).count());
    }

    // Cart ////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Object value) {
        return (List<T>) value;
    }

    /** All or nothing: every seat and category is checked before anything is taken. */
    private CassaReserve reserve(Cashier c, @Nullable List<CassaReservationSeat> seatList,
                                 @Nullable List<CassaReservationCategory> categoryList, @Nullable Integer kdp) {
        List<Place> added = new ArrayList<>();
        if (seatList != null) {
            for (CassaReservationSeat wanted : seatList) {
                Seed.Seat seat = seed.seats.get(wanted.getSeatId());
                if (seat == null) throw new Refusal("Место №" + wanted.getSeatId() + " не найдено");
                Seed.Event event = seat.category.event;
                checkSale(event, kdp);
                if (taken.containsKey(seat.id) || added.stream().anyMatch(p -> p.id == seat.id))
                    throw new Refusal("Место уже занято: сектор " + seat.sector + ", ряд " + seat.row + ", место " + seat.number);
                if (event.fanId && (wanted.getFanId() == null || wanted.getFanId().trim().isEmpty()))
                    throw new Refusal("Для события «" + event.action.name + "» нужен Fan ID");
                added.add(place(seat.id, seat.category, seat, wanted.getTariffPlanId(), wanted.getExpectedPrice(), wanted.getFanId()));
            }
        }
        if (categoryList != null) {
            for (CassaReservationCategory wanted : categoryList) {
                Seed.Category category = seed.categories.get(wanted.getCategoryPriceId());
                if (category == null || category.placement) throw new Refusal("Ценовая категория №" + wanted.getCategoryPriceId() + " не найдена");
                checkSale(category.event, kdp);
                if (category.event.fanId) throw new Refusal("Места без размещения не продаются на события с Fan ID");
                int available = available(category, added.stream().filter(p -> p.category == category).count());
                if (wanted.getAmount() < 1 || wanted.getAmount() > available)
                    throw new Refusal("В категории «" + category.name + "» осталось мест: " + available);
                for (int i = 0; i < wanted.getAmount(); i++)
                    added.add(place(nextPlaceId++, category, null, wanted.getTariffPlanId(), wanted.getExpectedPrice(), null));
            }
        }
        for (Place place : added) taken.put(place.id, place);
        if (!added.isEmpty()) {
            c.cart.addAll(added);
            c.cartExpires = clock.instant().plus(Duration.ofMinutes(seed.option("cartMinutes")));
            c.cartExpired = false;
        }
        return reserve(c);
    }

    private void checkSale(Seed.Event event, @Nullable Integer kdp) {
        if (!event.showTime.isAfter(LocalDateTime.now(clock))) throw new Refusal("Продажа на событие закрыта");
        if (event.action.kdp != null && !event.action.kdp.equals(kdp)) throw new Refusal("Неверный КДП");
    }

    private Place place(long id, Seed.Category category, @Nullable Seed.Seat seat, @Nullable Long tariffId,
                        BigDecimal expectedPrice, @Nullable String fanId) {
        Place place = new Place();
        place.id = id;
        place.event = category.event;
        place.category = category;
        place.seat = seat;
        place.fanId = fanId;
        if (tariffId != null) {
            place.tariff = category.tariffs.stream().filter(t -> t.getId() == tariffId).findFirst()
                    .orElseThrow(() -> new Refusal("Тариф №" + tariffId + " не найден"));
        }
        place.price = place.tariff != null ? place.tariff.getPrice() : category.price;
        if (expectedPrice.compareTo(place.price) != 0) throw new Refusal("Цена изменилась: " + place.price + " RUB");
        place.charge = charge(place.price);
        return place;
    }

    private BigDecimal charge(BigDecimal amount) {
        return amount.multiply(BigDecimal.valueOf(seed.option("chargePercent"))).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }

    @Nullable
    private CassaReserve unReserve(Cashier c, Collection<?> ids) {
        List<Place> removed = new ArrayList<>();
        for (Object id : ids) {
            Place place = c.cart.stream().filter(p -> id.equals(p.id)).findFirst()
                    .orElseThrow(() -> new Refusal(c.cartExpired ? CART_EXPIRED : "Место №" + id + " не забронировано"));
            removed.add(place);
        }
        for (Place place : removed) taken.remove(place.id);
        c.cart.removeAll(removed);
        return reserve(c);
    }

    /** The cart; null when it is empty. */
    @Nullable
    private CassaReserve reserve(Cashier c) {
        if (c.cart.isEmpty()) return null;
        Map<Long, List<CassaSeatReserve>> seatMap = new LinkedHashMap<>();
        Map<Seed.Action, List<CassaActionEvent>> actionEvents = new LinkedHashMap<>();
        BigDecimal price = BigDecimal.ZERO, charge = BigDecimal.ZERO;
        for (Place p : c.cart) {
            if (!seatMap.containsKey(p.event.id))
                actionEvents.computeIfAbsent(p.event.action, k -> new ArrayList<>()).add(event(p.event));
            seatMap.computeIfAbsent(p.event.id, k -> new ArrayList<>())
                    .add(new CassaSeatReserve(p.id, categoryPrice(p), p.tariff, location(p), p.charge));
            price = price.add(p.price);
            charge = charge.add(p.charge);
        }
        List<CassaAction<CassaActionEvent>> actions = new ArrayList<>();
        actionEvents.forEach((action, events) -> actions.add(action(action, events)));
        return new CassaReserve(actions, seatMap, price, charge, remaining(c.cartExpires));
    }

    private Duration remaining(Instant until) {
        Duration left = Duration.between(clock.instant(), until);
        return left.isNegative() ? Duration.ZERO : left;
    }

    private CassaAction<CassaActionEvent> action(Seed.Action action, List<CassaActionEvent> events) {
        return new CassaAction<>(action.id, action.name, poster(action), action.age, action.legalOwner, action.legalOwnerInn,
                action.legalOwnerPhone, events);
    }

    private static CassaActionEvent event(Seed.Event e) {
        return new CassaActionEvent(e.id, e.showTime, e.venue, RUB, e.fanId, false, false);
    }

    private static CassaCategoryPrice categoryPrice(Place p) {
        return new CassaCategoryPrice(p.category.id, p.category.name, p.category.price, p.category.placement);
    }

    @Nullable
    private static CassaSeatLocation location(Place p) {
        return p.seat == null ? null : new CassaSeatLocation(p.seat.sector, p.seat.row, p.seat.number);
    }

    // Orders //////////////////////////////////////////////////////////////////////////////////////

    private CassaOrder createOrder(Cashier c, String email, String phone, String fullName,
                                   @Nullable BigDecimal discountPercent, @Nullable Integer paymentMethod) {
        if (c.cart.isEmpty()) throw new Refusal(c.cartExpired ? CART_EXPIRED : "Корзина пуста");
        BigDecimal percent = discountPercent == null ? BigDecimal.ZERO : discountPercent;
        if (percent.signum() < 0 || percent.compareTo(HUNDRED) > 0) throw new Refusal("Скидка должна быть от 0 до 100 %");
        if (paymentMethod != null && paymentMethod != 1 && paymentMethod != 2) throw new Refusal("Неизвестный способ оплаты");
        Order o = new Order();
        o.id = nextOrderId++;
        o.cashier = c;
        o.date = clock.instant();
        o.paymentMethod = paymentMethod;
        o.email = email;
        o.phone = phone;
        o.fullName = fullName;
        o.places = new ArrayList<>(c.cart);
        for (Place p : o.places) {
            p.discount = p.price.multiply(percent).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            p.charge = charge(p.price.subtract(p.discount));
        }
        o.expires = o.date.plus(Duration.ofMinutes(seed.option("orderMinutes")));
        orders.put(o.id, o);
        c.cart.clear();
        return cassaOrder(o);
    }

    private Order order(Cashier c, Object id) {
        Order o = orders.get(id);
        if (o == null || o.cashier.user.frontendId != c.user.frontendId) throw new Refusal("Заказ №" + id + " не найден");
        return o;
    }

    @Nullable
    private CassaOrder pendingOrder(Cashier c) {
        Order pending = null;
        for (Order o : orders.values())
            if (o.cashier == c && o.status == 1) pending = o;
        return pending == null ? null : cassaOrder(pending);
    }

    private OrderStatusObj cancelOrder(Order o) {
        if (o.status == 2) throw new Refusal("Заказ №" + o.id + " уже оплачен: его билеты можно только вернуть");
        if (o.status == 1) {
            o.places.forEach(p -> taken.remove(p.id));
            o.status = 3;
        }
        return status(o.status);
    }

    private OrderStatusObj confirmOrder(Cashier c, Order o, @Nullable Integer paymentMethod) {
        if (o.status == 2) throw new Refusal("Заказ №" + o.id + " уже оплачен");
        if (o.status == 3) throw new Refusal(o.timedOut ? "Время заказа №" + o.id + " истекло, места сняты с брони" : "Заказ №" + o.id + " отменен");
        Integer method = paymentMethod != null ? paymentMethod : o.paymentMethod;
        if (method == null || method != 1 && method != 2) throw new Refusal("Неизвестный способ оплаты");
        o.paymentMethod = method;
        o.status = 2;
        o.paid = clock.instant();
        for (Place p : o.places) {
            p.sold = true;
            Ticket t = new Ticket();
            t.id = nextTicketId++;
            t.order = o;
            t.place = p;
            o.tickets.add(t);
            tickets.put(t.id, t);
            add(c.shift, method, p.total());
        }
        return status(2);
    }

    private static void add(Shift shift, int paymentMethod, BigDecimal amount) {
        shift.sums.computeIfAbsent(paymentMethod, k -> new HashMap<>()).merge(RUB, amount, BigDecimal::add);
    }

    private Map<Long, HolderStatus> refund(Cashier c, Map<?, ?> ticketIdListPriceMap) {
        Shift shift = shift(c, null);
        Map<Ticket, BigDecimal> refunds = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ticketIdListPriceMap.entrySet()) {
            BigDecimal amount = (BigDecimal) entry.getValue();
            for (Object id : (List<?>) entry.getKey()) {
                Ticket t = tickets.get(id);
                if (t == null || t.order.cashier.user.frontendId != c.user.frontendId) throw new Refusal("Билет №" + id + " не найден");
                if (t.status != HolderStatus.SOLD || refunds.containsKey(t)) throw new Refusal("Билет №" + id + " уже возвращен");
                if (amount.signum() < 0 || amount.compareTo(t.place.total()) > 0)
                    throw new Refusal("Сумма возврата билета №" + id + " больше его цены");
                refunds.put(t, amount);
            }
        }
        Map<Long, HolderStatus> result = new HashMap<>();
        refunds.forEach((t, amount) -> {
            t.status = HolderStatus.REFUND;
            t.refundDate = ZonedDateTime.now(clock);
            t.place.sold = false;
            taken.remove(t.place.id);
            add(shift, t.order.paymentMethod, amount.negate());
            result.put(t.id, t.status);
        });
        return result;
    }

    private Object[] endShift(Cashier c) {
        Shift shift = shift(c, null);
        if (!c.cart.isEmpty()) throw new Refusal("Нельзя закрыть смену, пока есть забронированные места");
        if (pendingOrder(c) != null) throw new Refusal("Нельзя закрыть смену, пока есть неоплаченный заказ");
        c.shift = null;
        Map<Integer, Map<Currency, BigDecimal>> sums = new HashMap<>();
        shift.sums.forEach((method, currencySums) -> sums.put(method, new HashMap<>(currencySums)));
        return new Object[]{new CassaCashierWorkShift(shift.id, shift.start, clock.instant()), sums};
    }

    /** Orders of the cashier's frontend made (or, for paid ones, paid) in the period; null ends are open. */
    private List<CassaOrder> orderList(Cashier c, @Nullable Instant start, @Nullable Instant end, boolean paidOnly) {
        List<CassaOrder> list = new ArrayList<>();
        for (Order o : orders.values()) {
            Instant when = paidOnly ? o.paid : o.date;
            if (o.cashier.user.frontendId != c.user.frontendId || when == null || (paidOnly && o.status != 2)) continue;
            if ((start == null || !when.isBefore(start)) && (end == null || !when.isAfter(end))) list.add(cassaOrder(o));
        }
        return list;
    }

    private CassaOrder cassaOrder(Order o) {
        BigDecimal price = BigDecimal.ZERO, discount = BigDecimal.ZERO, charge = BigDecimal.ZERO;
        List<CassaSeatOrder> seatList = new ArrayList<>();
        for (Place p : o.places) {
            price = price.add(p.price);
            discount = discount.add(p.discount);
            charge = charge.add(p.charge);
            if (o.status != 2) seatList.add(seatOrder(p));
        }
        List<CassaTicket> ticketList = new ArrayList<>();
        for (Ticket t : o.tickets)
            ticketList.add(new CassaTicket(t.id, seatOrder(t.place), t.place.price, t.place.total(), t.status, t.barcode(), BARCODE_IMG, QR_CODE_IMG));
        return new CassaOrder(o.id, o.date, status(o.status), paymentMethod(o.paymentMethod), o.fullName, RUB, price, discount, charge,
                price.subtract(discount).add(charge), o.status == 1 ? remaining(o.expires) : Duration.ZERO, seatList, ticketList);
    }

    private CassaSeatOrder seatOrder(Place p) {
        List<CassaActionEvent> events = new ArrayList<>();
        events.add(event(p.event));
        return new CassaSeatOrder(p.id, action(p.event.action, events), categoryPrice(p), p.tariff, location(p), p.discount, p.charge);
    }

    private static OrderStatusObj status(int id) {
        return new OrderStatusObj(id, id == 1 ? "Создан" : id == 2 ? "Оплачен" : "Отменен");
    }

    private static PaymentMethodObj paymentMethod(@Nullable Integer id) {
        if (id == null) return PaymentMethodObj.getUnknown();
        return new PaymentMethodObj(id, id == 1 ? "Наличные" : "POS-Терминал");
    }

    // Reports and tickets /////////////////////////////////////////////////////////////////////////

    /** GET_ORDER_LIST_1 as MainFrame.generateWorkShiftReport asks it: orders paid in the period, by worker and frontend. */
    private List<OrderObj> reportOrders(@Nullable LocalDateTime from, @Nullable LocalDateTime to, @Nullable Long authorityId,
                                        @Nullable Long frontendId) {
        ZoneId zone = ZoneId.systemDefault();
        List<OrderObj> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.status != 2) continue;
            Seed.User user = o.cashier.user;
            LocalDateTime paid = LocalDateTime.ofInstant(o.paid, zone);
            if ((from != null && paid.isBefore(from)) || (to != null && paid.isAfter(to))
                    || (authorityId != null && authorityId != user.loginUser.getAuthorityId())
                    || (frontendId != null && frontendId != user.frontendId)) continue;
            List<TicketObj> ticketList = new ArrayList<>();
            for (Ticket t : o.tickets) {
                Place p = t.place;
                Seed.Action action = p.event.action;
                ticketList.add(new TicketObj(t.id, o.id, new ActionEventObj(p.event.city.getName(), p.event.venue.getName(), action.name,
                        action.kind, p.event.showTime, NO_GATEWAY, action.legalOwner, action.legalOwnerInn), p.id,
                        p.seat == null ? null : new SeatLocationObj(p.seat.sector, p.seat.row, p.seat.number),
                        p.category.name, p.tariff == null ? null : p.tariff.getName(), p.price, p.discount, null, p.charge,
                        t.status, t.refundDate, t.barcode()));
            }
            CassaUser.Frontend frontend = seed.frontends.get(user.frontendId);
            list.add(new OrderObj(o.id, o.date.atZone(zone), o.paid.atZone(zone), RUB,
                    new RAgent(user.loginUser.getAuthorityId(), user.loginUser.getAuthorityName()),
                    new RFrontend(frontend.getId(), user.loginUser.getAuthorityId(), frontend.getName(), new FrontendType(2, "Касса")),
                    AcquiringObj.getInstance(0, 0, "Касса", "Касса", 0, "Без ВБС"), paymentMethod(o.paymentMethod), null, null,
                    o.email, o.phone, new ArrayList<>(), ticketList));
        }
        return list;
    }

    /** One PDF a ticket still held (refunded ones are left out). */
    private List<CassaFile> ticketPdf(Order o, @Nullable String blank) {
        if (o.status != 2) throw new Refusal("Заказ №" + o.id + " не оплачен");
        if (blank != null && !seed.blanks.contains(blank)) throw new Refusal("Шаблон билета «" + blank + "» не найден");
        List<CassaFile> files = new ArrayList<>();
        for (Ticket t : o.tickets) {
            if (t.status != HolderStatus.SOLD) continue;
            Place p = t.place;
            Seed.Action action = p.event.action;
            List<String> lines = new ArrayList<>();
            lines.add("Билет №" + t.id + " (заказ №" + o.id + ")");
            lines.add(action.name + (action.age.isEmpty() ? "" : ", " + action.age));
            lines.add(p.event.venue.getName());
            lines.add(p.event.city.getName() + ", " + p.event.venue.getAddress());
            lines.add(DateFormats.formatActionEventShowTime(p.event.showTime));
            lines.add(p.seat == null ? "Категория: " + p.category.name
                    : "Сектор: " + p.seat.sector + " / Ряд: " + p.seat.row + " / Место: " + p.seat.number);
            if (p.tariff != null) lines.add("Тариф: " + p.tariff.getName());
            lines.add("Цена: " + p.total() + " RUB");
            lines.add("Штрихкод: " + t.barcode());
            lines.add(action.legalOwner + ", ИНН " + action.legalOwnerInn);
            try {
                files.add(new CassaFile("Билет №" + t.id, "ticket_" + o.id + "_" + t.id + ".pdf", Pictures.ticketPdf(lines)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }
}
