/*
 * Static facade that turns cashier actions into remote requests. Each public request method checks
 * its non-null arguments and builds an Object[] payload. Most payloads start with session identity
 * read from Env.cassaUser and, for some calls, Env.actualWorkShift, followed by the call's own
 * arguments. The payload and a NetAdapter-wrapped listener go to sendRequest, which names the
 * remote command after the listener's RequestMethod and sends it through Env.net with a timeout.
 * File loads skip this path and submit runnables to Executors.loadExecutor. Env.net must be set
 * before any request, and most calls also need a selected cassa user.
 */
package client.cassa.net;

import client.cassa.Env;
import client.cassa.Executors;
import client.cassa.listeners.GetFileListener;
import client.cassa.listeners.GetSvgListener;
import client.cassa.net.listener.AuthCassaListener;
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
import client.net2.service.NetServiceCommand;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaReservationCategory;
import server.protocol2.cassa.CassaReservationSeat;

/**
 * Класс-обертка для отправки сетевых запросов. её смысл в наборе
 * перегруженных методов отправки настроенных запросов
 */
public class NetManager {

	/**
	 * Only static members are used, so no instances are created.
	 */
	private NetManager() { }

	/**
	 * Returns at once after queueing an HttpSvgRunnable on the load executor; the listener gets
	 * the result from that runnable. kdp is passed through even when null.
	 */
	public static void loadSvg(@NotNull CassaActionEventActual eventActual, @Nullable Integer kdp,
							   @NotNull GetSvgListener getSvgListener) {
		if (eventActual == null) {
			reportNull(0);
		}

		if (getSvgListener == null) {
			reportNull(1);
		}

		Executors.loadExecutor.submit(new HttpSvgRunnable(eventActual, kdp, getSvgListener));
	}

	/**
	 * Загрузить файл по url
	 */
	public static void loadFile(@NotNull String url, @NotNull GetFileListener listener) {
		if (url == null) {
			reportNull(2);
		}

		if (listener == null) {
			reportNull(3);
		}

		// The download runs asynchronously, so the method returns before the file is fetched.
		Executors.loadExecutor.submit(new ImageLoadRunnable(url, listener));
	}

	/**
	 * Same as the two-argument loadFile, but the invokeLater flag is passed on to
	 * ImageLoadRunnable, which decides how the listener is called back.
	 */
	public static void loadFile(@NotNull String imageUrl, @NotNull GetFileListener listener,
		 boolean invokeLater) {
		if (imageUrl == null) {
			reportNull(4);
		}

		if (listener == null) {
			reportNull(5);
		}

		Executors.loadExecutor.submit(new ImageLoadRunnable(imageUrl, listener, invokeLater));
	}

	/**
	 * Авторизация
	 */
	public static void auth(@NotNull AuthCassaListener listener) {
		if (listener == null) {
			reportNull(6);
		}

		// No payload and no identity are sent; NetAdapter.get picks the command from the listener
		// type.
		sendRequest(null, NetAdapter.get(listener));
	}

	/**
	 * Поучить начальные данные по сессии
	 */
	public static void getInitCassa(@NotNull GetInitCassaListener listener, @Nullable Integer qrSize,
									@Nullable Integer barcodeWidth, @Nullable Integer barcodeHeight) {
		if (listener == null) {
			reportNull(7);
		}

		// Eight elements: the five identity values, whose first entry is null when no work shift
		// exists yet, then qrSize, barcodeWidth and barcodeHeight.
		Object[] objects = extendArr(getIdentityInitCassa(), qrSize, barcodeWidth, barcodeHeight);
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void startWorkShift(@NotNull StartWorkShiftListener listener, @Nullable String serialNumber) {
		if (listener == null) {
			reportNull(8);
		}

		// The serial number is sent alone, not wrapped in an array, so no identity precedes it; it
		// may be null.
		sendRequest(serialNumber, NetAdapter.get(listener));
	}

	public static void endWorkShift(@NotNull EndWorkShiftListener listener) {
		if (listener == null) {
			reportNull(9);
		}

		sendRequest(null, NetAdapter.get(listener));
	}

	public static void getCityActionListMap(@NotNull GetCityActionListMapListener listener) {
		if (listener == null) {
			reportNull(10);
		}

		// With no extra values, extendArr just copies the two-element frontend identity.
		Object[] objects = extendArr(getIdentityCityAction());
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void getCategoryPriceList(@NotNull GetCategoryPriceListListener listener, long actionEventId) {
		if (listener == null) {
			reportNull(11);
		}

		// actionEventId is boxed to a Long and becomes the third element after frontend id and
		// token.
		Object[] objects = extendArr(getIdentityCategoryPriceList(), actionEventId);
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void reserveByPlace(@NotNull ReservationListener listener,
									  @Nullable List<CassaReservationSeat> seatList,
									  @Nullable Integer kdp, @Nullable String serialNumberKKT)
	{
		if (listener == null) {
			reportNull(12);
		}

		// categoryList is fixed to null here, so a null seatList makes reserve throw
		// IllegalArgumentException.
		reserve(listener, seatList, null, kdp, serialNumberKKT);
	}

	public static void reserveByCategory(@NotNull ReservationListener listener,
										 @Nullable List<CassaReservationCategory> categoryList,
										 @Nullable Integer kdp, @Nullable String serialNumberKKT)
	{
		if (listener == null) {
			reportNull(13);
		}

		reserve(listener, null, categoryList, kdp, serialNumberKKT);
	}

	public static void reserve(@NotNull ReservationListener listener,
							   @Nullable List<CassaReservationSeat> seatList,
							   @Nullable List<CassaReservationCategory> categoryList,
							   @Nullable Integer kdp, @Nullable String serialNumberKKT)
	{
		if (listener == null) {
			reportNull(14);
		}

		// Only a case where both lists are null is rejected; empty lists or one null list pass
		// through.
		if (seatList == null && categoryList == null) {
			throw new IllegalArgumentException("списки мест и категорий для бронирования пусты");
		}

		// Nine elements: the five identity values, then seatList, categoryList, kdp and
		// serialNumberKKT in that order. A work shift must exist, or getIdentity throws
		// IllegalStateException.
		Object[] objects = createIdentityExt(seatList, categoryList, kdp, serialNumberKKT);
		// ReservationListener is shared with unReserve, so the request method is named explicitly
		// instead of being taken from the listener type.
		sendRequest(objects, NetAdapter.get(RequestMethod.RESERVE, listener));
	}

	public static void unReserve(@NotNull ReservationListener listener,
								 @NotNull Set<Long> seatIdSet,
								 @Nullable String serialNumberKKT)
	{
		if (listener == null) {
			reportNull(15);
		}

		if (seatIdSet == null) {
			reportNull(16);
		}

		// Seven elements: full identity, the seat id set and the serial number, sent as
		// UN_RESERVE.
		sendRequest(createIdentityExt(seatIdSet, serialNumberKKT), NetAdapter.get(RequestMethod.UN_RESERVE, listener));
	}

	public static void getCart(@NotNull GetCartListener listener) {
		if (listener == null) {
			reportNull(17);
		}

		// The cart needs no work shift: four values, frontend id, token, user id and user session
		// id.
		sendRequest(getIdentityGetCart(), NetAdapter.get(listener));
	}

	public static void createOrder(@NotNull CreateOrderListener listener,
								   @Nullable Boolean longReservation,
								   @Nullable String email, @Nullable String phone, @Nullable String fullName,
								   @Nullable BigDecimal discountPercent,
								   @Nullable Integer paymentMethod,
								   @Nullable String serialNumberKKT) {
		if (listener == null) {
			reportNull(18);
		}

		// A null flag is sent as FALSE, so the server always gets a Boolean in that slot; the
		// other nullable fields go through as null.
		if (longReservation == null) {
			longReservation = Boolean.FALSE;
		}

		// Twelve elements, and position matters: the five identity values, then longReservation,
		// email, phone, fullName, discountPercent, paymentMethod and serialNumberKKT.
		Object[] objects = createIdentityExt(longReservation, email, phone, fullName,
			discountPercent, paymentMethod, serialNumberKKT);

		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void cancelOrder(@NotNull CancelOrderListener listener, long orderId, @Nullable String serialNumberKKT) {
		if (listener == null) {
			reportNull(19);
		}

		// Five elements: the work-shift session id, frontend id and token, then orderId and
		// serialNumberKKT.
		sendRequest(extendArr(getIdentityCancelOrder(), orderId, serialNumberKKT), NetAdapter.get(listener));
	}

	public static void confirmOrder(@NotNull ConfirmOrderListener listener, long orderId, @Nullable Integer paymentMethod,
									@Nullable String serialNumberKKT) {
		if (listener == null) {
			reportNull(20);
		}

		// Uses the same three-value prefix as cancelOrder, then orderId, paymentMethod and
		// serialNumberKKT, six elements in all.
		sendRequest(extendArr(getIdentityCancelOrder(), orderId, paymentMethod, serialNumberKKT), NetAdapter.get(listener));
	}

	public static void refundTickets(@NotNull RefundTicketsListener listener,
									 @NotNull Map<List<Long>, BigDecimal> ticketIdListPriceMap,
									 @Nullable String serialNumberKKT) {
		if (listener == null) {
			reportNull(21);
		}

		if (ticketIdListPriceMap == null) {
			reportNull(22);
		}

		// No identity is attached; the payload is only the map of ticket-id lists to prices and
		// the serial number.
		Object[] objects = createArr(ticketIdListPriceMap, serialNumberKKT);
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void getOrder(@NotNull GetOrderListener listener, @NotNull Long orderId,
		 @Nullable Integer qrSize, @Nullable Integer barcodeWidth, @Nullable Integer barcodeHeight) {
		if (listener == null) {
			reportNull(23);
		}

		if (orderId == null) {
			reportNull(24);
		}

		// No identity is attached; orderId is followed by the three nullable image sizes.
		Object[] objects = createArr(orderId, qrSize, barcodeWidth, barcodeHeight);
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void getOrderList(@NotNull GetOrderListListener listener, @Nullable Instant startDate,
									@Nullable Instant endDate, @Nullable Integer qrSize,
									@Nullable Integer barcodeWidth, @Nullable Integer barcodeHeight) {
		if (listener == null) {
			reportNull(25);
		}

		// No identity is attached; null dates and sizes are sent as nulls in their positions.
		Object[] objects = createArr(startDate, endDate, qrSize, barcodeWidth, barcodeHeight);
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void getOrderPaidList(@NotNull GetOrderPaidListListener listener, @Nullable Instant startDate,
		 @Nullable Instant endDate) {
		if (listener == null) {
			reportNull(26);
		}

		Object[] objects = createArr(startDate, endDate);
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void createOrderTicketPdf(@NotNull CreateOrderTicketPdfListener listener, long orderId, @Nullable String blank) {
		if (listener == null) {
			reportNull(27);
		}

		// Reads Env.cassaUser directly without checkCassaUser, so it must already be set. The
		// payload has four elements: frontend id, token, orderId and blank.
		Object[] objects = createArr(Env.cassaUser.getFrontend().getId(), Env.cassaUser.getFrontend().getToken(), orderId, blank);
		sendRequest(objects, NetAdapter.get(listener));
	}

	public static void getOrderList1(@NotNull GetOrderList1Listener listener, @NotNull Object requestObj) {
		if (listener == null) {
			reportNull(28);
		}

		if (requestObj == null) {
			reportNull(29);
		}

		// The caller's object is sent as the payload as it is, with no identity added.
		sendRequest(requestObj, NetAdapter.get(listener));
	}

	private static void sendRequest(@Nullable Object object, @NotNull CassaNetListener listener) {
		if (listener == null) {
			reportNull(30);
		}

		// Every public request goes through here with the fixed timeout value 20000.
		sendRequest(object, listener, 20000);
	}

	private static void sendRequest(@Nullable Object object, @NotNull CassaNetListener listener, int timeout) {
		if (listener == null) {
			reportNull(31);
		}

		// Env.net is read on every call because it can be replaced while the program runs;
		// NetPoolListener swaps it after an address change.
		if (Env.net == null) {
			throw new IllegalStateException("NetPool не инициализирован");
		}

		// The command name is the enum constant name of the listener's RequestMethod, and the
		// payload is wrapped by Request.data.
		final NetServiceCommand<Request, Response> netServiceCommand = Env.net
			.create(listener.getRequestMethod().name(), Request.data(object))
			.timeout(timeout);

		// The listener is handed to send to receive the outcome of the command.
		netServiceCommand.send(listener);

	}

	/**
	 * Prepends the full five-value identity, so it needs both a cassa user and a work shift.
	 */
	private static Object[] createIdentityExt(Object... o) {
		return concatArr(getIdentity(), o);
	}

	/**
	 * Both checks run before any value is read, so a missing user or shift ends in
	 * IllegalStateException. Order: cassa session id, frontend id, token, user id, user session
	 * id.
	 */
	private static Object[] getIdentity() {
		checkCassaUser();
		checkWorkShift();
		return createArr(
			Env.actualWorkShift.getCassaSessionId(),
				Env.cassaUser.getFrontend().getId(), //frontendId
				Env.cassaUser.getFrontend().getToken(), //frontendAccessToken
				Env.cassaUser.getUserId(), //userId
				Env.cassaUser.getSessionId()  //userSessionId
		);
	}

	private static Object[] getIdentityGetCart() {
		checkCassaUser();
		return createArr(
				Env.cassaUser.getFrontend().getId(), //frontendId
				Env.cassaUser.getFrontend().getToken(), //frontendAccessToken
				Env.cassaUser.getUserId(), //userId
				Env.cassaUser.getSessionId()  //userSessionId
		);
	}

	private static Object[] getIdentityCityAction() {
		checkCassaUser();
		return createArr(
				Env.cassaUser.getFrontend().getId(), //frontendId
				Env.cassaUser.getFrontend().getToken() //frontendAccessToken
		);
	}

	private static Object[] getIdentityCategoryPriceList() {
		checkCassaUser();
		return createArr(
				Env.cassaUser.getFrontend().getId(), //frontendId
				Env.cassaUser.getFrontend().getToken() //frontendAccessToken
		);
	}

	/**
	 * Like getIdentity, but a missing work shift is allowed and gives null as the first element
	 * instead of an exception.
	 */
	private static Object[] getIdentityInitCassa() {
		checkCassaUser();
		return createArr(
			Env.actualWorkShift == null ? null : Env.actualWorkShift.getCassaSessionId(),
				Env.cassaUser.getFrontend().getId(), //frontendId
				Env.cassaUser.getFrontend().getToken(), //frontendAccessToken
				Env.cassaUser.getUserId(), //userId
				Env.cassaUser.getSessionId()  //userSessionId
		);
	}

	/**
	 * Three values: cassa session id, frontend id and token; a work shift is required.
	 */
	private static Object[] getIdentityCancelOrder() {
		checkCassaUser();
		checkWorkShift();
		return createArr(
			Env.actualWorkShift.getCassaSessionId(),
			Env.cassaUser.getFrontend().getId(), //frontendId
			Env.cassaUser.getFrontend().getToken() //frontendAccessToken
		);
	}

	/**
	 * Добавить значения к массиву значений
	 */
	private static Object[] extendArr(Object[] arr, Object ... o) {
		return concatArr(arr, o);
	}

	/**
	 * Builds a new array with arr first and ext after it; for example, lengths 2 and 3 give 5
	 * elements with ext starting at index 2. Neither input is changed.
	 */
	private static Object[] concatArr(Object[] arr, Object[] ext) {
		Object[] result = new Object[arr.length + ext.length];
		System.arraycopy(arr, 0, result, 0, arr.length);
		System.arraycopy(ext, 0, result, arr.length, ext.length);
		return result;
	}

	/**
	 * Создает массив объектов по данным аргументам.
	 */
	private static Object[] createArr(Object ... o) {
		return o;
	}

	private static void checkCassaUser() {
		if (Env.cassaUser == null) {
			throw new IllegalStateException("не выбран пользователь Кассы с фронтендом");
		}
	}

	private static void checkWorkShift() {
		if (Env.actualWorkShift == null) {
			throw new IllegalStateException("отсутствует актуальная рабочая смена кассира");
		}
	}

	/**
	 * Maps each numeric code used at the call sites above to a parameter name and a method name,
	 * then throws IllegalArgumentException. For example, 16 gives 'seatIdSet' of
	 * client/cassa/net/NetManager.unReserve. A code with no matching case falls to the defaults,
	 * eventActual and loadSvg, so new call sites need matching cases in both switches.
	 */
	private static void reportNull(int i) {
		Object[] os = new Object[3];
		switch(i) {
			case 0:
			default:
				os[0] = "eventActual";
				break;
			case 1:
				os[0] = "getSvgListener";
				break;
			case 2:
				os[0] = "url";
				break;
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 25:
			case 26:
			case 27:
			case 28:
			case 30:
			case 31:
				os[0] = "listener";
				break;
			case 4:
				os[0] = "imageUrl";
				break;
			case 16:
				os[0] = "seatIdSet";
				break;
			case 22:
				os[0] = "ticketIdListPriceMap";
				break;
			case 24:
				os[0] = "orderId";
				break;
			case 29:
				os[0] = "requestObj";
		}

		os[1] = "client/cassa/net/NetManager";
		switch(i) {
			case 2:
			case 3:
			case 4:
			case 5:
				os[2] = "loadFile";
				break;
			case 6:
				os[2] = "auth";
				break;
			case 7:
				os[2] = "getInitCassa";
				break;
			case 8:
				os[2] = "startWorkShift";
				break;
			case 9:
				os[2] = "endWorkShift";
				break;
			case 10:
				os[2] = "getCityActionListMap";
				break;
			case 11:
				os[2] = "getCategoryPriceList";
				break;
			case 12:
				os[2] = "reserveByPlace";
				break;
			case 13:
				os[2] = "reserveByCategory";
				break;
			case 14:
				os[2] = "reserve";
				break;
			case 15:
			case 16:
				os[2] = "unReserve";
				break;
			case 17:
				os[2] = "getCart";
				break;
			case 18:
				os[2] = "createOrder";
				break;
			case 19:
				os[2] = "cancelOrder";
				break;
			case 20:
				os[2] = "confirmOrder";
				break;
			case 21:
			case 22:
				os[2] = "refundTickets";
				break;
			case 23:
			case 24:
				os[2] = "getOrder";
				break;
			case 25:
				os[2] = "getOrderList";
				break;
			case 26:
				os[2] = "getOrderPaidList";
				break;
			case 27:
				os[2] = "createOrderTicketPdf";
				break;
			case 28:
			case 29:
				os[2] = "getOrderList1";
				break;
			case 30:
			case 31:
				os[2] = "sendRequest";
				break;
			default:
				os[2] = "loadSvg";
		}

		String s = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", os);
		throw new IllegalArgumentException(s);
	}

}
