/*
 * Adapts each typed callback listener used by the cash-desk client into a generic
 * CassaNetListener. Each adapter reports a fixed RequestMethod, or one supplied by the caller.
 * When a response arrives, the adapter unpacks Response.getData() into the listener's typed
 * arguments and calls its success method. A NetException is passed straight to the listener's
 * matching failure method. Responses that carry several values arrive as an Object[] and are read
 * in a fixed order through DataIterator, while single-value responses are cast directly. A null
 * listener always yields a null adapter, so callers must accept null.
 */
package client.cassa.net;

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

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.Response;
import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.cassa.CassaCategoryPriceActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFile;
import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaUser;
import server.protocol2.cassa.OrderStatusObj;
import server.protocol2.common.LoginUser;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.TicketObj;

/**
 * Holds only static factory overloads, and the private constructor blocks instantiation. Overload
 * resolution picks the adapter from the listener's static type, so passing an untyped null literal
 * would be ambiguous.
 */
class NetAdapter {
    private NetAdapter() {
    }

    /**
     * Builds the AUTH adapter, whose payload is an Object[] of LoginUser followed by the list of
     * CassaUser.
     */
    static CassaNetListener get(@Nullable AuthCassaListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.AUTH;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // The order of the next() calls must match the order of the payload array;
                // swapping them moves each value into the wrong variable and throws
                // ClassCastException at the assignment.
                DataIterator data = new DataIterator(resp);
                LoginUser loginUser = data.next();
                List<CassaUser> userList = data.next();
                listener.onAuth(loginUser, userList);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onAuthFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetInitCassaListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_INIT_DATA;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // Each next() advances one slot, so slot 0 is the LoginUser and slot 6 is the
                // CassaFiscal. Inserting a field on one side without the other shifts every later
                // value.
                DataIterator data = new DataIterator(resp);
                LoginUser loginUser = data.next();
                Set<String> blankSet = data.next();
                CassaCashierWorkShift cashierWorkShift = data.next();
                Map<CassaCity, List<CassaActionActual>> cityActionListMap = data.next();
                CassaReserve reserve = data.next();
                CassaOrder order = data.next();
                CassaFiscal fiscal = data.next();
                // Every unpacked value goes to the listener unchanged, with no null checks, so any
                // slot the server leaves empty reaches onGetInitCassa as null.
                listener.onGetInitCassa(loginUser, blankSet, cashierWorkShift, cityActionListMap,
                        reserve, order, fiscal);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetInitCassaFailed(e);
            }
        };
    }


    @Nullable
    static CassaNetListener get(@Nullable StartWorkShiftListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.START_CASHIER_WORK_SHIFT;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // A plain cast is used here because this payload is not wrapped in Object[].
                CassaCashierWorkShift workShift = (CassaCashierWorkShift) resp.getData();
                listener.onStartWorkShift(workShift);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onStartWorkShiftFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable EndWorkShiftListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.END_CASHIER_WORK_SHIFT;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                DataIterator data = new DataIterator(resp);
                CassaCashierWorkShift workShift = data.next();
                // This generic type is not checked at runtime because of erasure, so a differently
                // shaped map only fails later, when the listener reads its keys or values.
                Map<Integer, Map<Currency, BigDecimal>> paymentMethodCurrencySumMap = data.next();
                listener.onEndWorkShift(workShift, paymentMethodCurrencySumMap);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onEndWorkShiftFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetCityActionListMapListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_CITY_ACTION_LIST_MAP;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // The unchecked cast verifies only that the payload is a Map; its key and value
                // types are trusted as declared.
                Map<CassaCity, List<CassaActionActual>> cityActionListMap =
                        (Map<CassaCity, List<CassaActionActual>>) resp.getData();
                listener.onGetCityActionListMap(cityActionListMap);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetCityActionListMapFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetCategoryPriceListListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_CATEGORY_PRICE_LIST;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // Only the List type is checked here; a wrong element type surfaces when an
                // element is first used as CassaCategoryPriceActual.
                List<CassaCategoryPriceActual> categoryPriceList =
                        (List<CassaCategoryPriceActual>) resp.getData();
                listener.onGetCategoryPriceList(categoryPriceList);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetCategoryPriceListFailed(e);
            }
        };
    }

    /**
     * Unlike the other overloads, this one takes the request method from the caller, so one
     * ReservationListener can serve any request whose reply is a single CassaReserve. The method
     * must not be null, because getRequestMethod promises a non-null value.
     */
    static CassaNetListener get(@NotNull RequestMethod method, @Nullable ReservationListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {

            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                // Returns the captured method, which stays fixed for the life of this adapter.
                return method;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                CassaReserve reserve = (CassaReserve) resp.getData();
                listener.onReservation(reserve);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onReservationFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetCartListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_RESERVE;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // The same CassaReserve payload type as the reservation adapter, sent to a
                // different callback.
                CassaReserve reserve = (CassaReserve) resp.getData();
                listener.onGetCart(reserve);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetCartFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable CreateOrderListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.CREATE_ORDER;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                CassaOrder order = (CassaOrder) resp.getData();
                listener.onCreateOrder(order);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onCreateOrderFailed(e);
            }
        };
    }

    /**
     * Builds the CANCEL_ORDER adapter, which hands the resulting OrderStatusObj to the listener.
     * It is public, unlike most of the overloads here.
     */
    public static CassaNetListener get(@Nullable CancelOrderListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.CANCEL_ORDER;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // The payload is a status object rather than the full order.
                OrderStatusObj status = (OrderStatusObj) resp.getData();
                listener.onCancelOrder(status);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onCancelOrderFailed(e);
            }
        };
    }

    /**
     * Builds the CONFIRM_ORDER adapter, which is shaped like the cancel adapter and likewise
     * returns an OrderStatusObj.
     */
    public static CassaNetListener get(@Nullable ConfirmOrderListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.CONFIRM_ORDER;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                OrderStatusObj status = (OrderStatusObj) resp.getData();
                listener.onConfirmOrder(status);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onConfirmOrderFailed(e);
            }
        };
    }

    @Nullable
    public static CassaNetListener get(@Nullable RefundTicketsListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.REFUND_TICKET_PRICE_MAP;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // The key and value types of this map are not checked at the cast, so a mismatch
                // appears only when an entry is read as Long or HolderStatus.
                Map<Long, TicketObj.HolderStatus> idHolderStatusMap =
                        (Map<Long, TicketObj.HolderStatus>) resp.getData();
                listener.onRefundTickets(idHolderStatusMap);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onRefundTicketsFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetOrderListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_ORDER;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                CassaOrder order = (CassaOrder) resp.getData();
                listener.onGetOrder(order);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetOrderFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetOrderListListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_ORDER_LIST;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                List<CassaOrder> orderList = (List<CassaOrder>) resp.getData();
                listener.onGetOrderList(orderList);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetOrderListFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetOrderPaidListListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_ORDER_PAID_LIST;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                List<CassaOrder> orderList = (List<CassaOrder>) resp.getData();
                listener.onGetOrderPaidList(orderList);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetOrderPaidListFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable CreateOrderTicketPdfListener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.CREATE_ORDER_TICKET_PDF;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                List<CassaFile> pdfList = (List<CassaFile>) resp.getData();
                listener.onCreateOrderTicketPdf(pdfList);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onCreateOrderTicketPdfFailed(e);
            }
        };
    }

    @Nullable
    static CassaNetListener get(@Nullable GetOrderList1Listener listener) {
        if (listener == null) return null;

        return new CassaNetListener() {
            @NotNull
            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET_ORDER_LIST_1;
            }

            @Override
            public void onGetResponse(@NotNull Response resp) {
                // A payload of CassaOrder elements would pass this cast and fail only when an
                // element is read as OrderObj.
                List<OrderObj> orderList = (List<OrderObj>) resp.getData();
                listener.onGetOrderList1(orderList);
            }

            @Override
            public void onGetResponseFailed(@NotNull NetException e) {
                listener.onGetOrderList1Failed(e);
            }
        };
    }

    // Reads the Object[] payload of a response element by element, in order.
    private static class DataIterator {
        /**
         * The response array is kept as is, without copying, so each next() reads the live array.
         */
        @NotNull
        private final Object[] objects;
        /**
         * Starts at 0 and only moves forward, so each slot can be read once per iterator. A new
         * iterator is created for each response, so no position carries over between calls.
         */
        private int index;

        private DataIterator(@NotNull Response response) {
            // Throws ClassCastException if the payload is not an Object[], which makes this class
            // usable only for the multi-value responses.
            this.objects = (Object[]) response.getData();
        }

        /**
         * Returns the current slot and then advances. V is inferred from the assignment target, so
         * the cast inside is unchecked, and a type mismatch throws ClassCastException at the
         * caller's assignment rather than here. Reading past the end throws
         * ArrayIndexOutOfBoundsException; for example, a third call on a two-slot array reads
         * objects[2].
         */
        public <V> V next() {
            return (V) objects[index++];
        }
    }
}
