/*
 * Enumerates the request kinds, covering login, initial data, cashier shifts, action and price
 * listings, reserves, orders, refunds and ticket PDFs.
 */
package client.cassa.net;

enum RequestMethod {
    AUTH,
    GET_INIT_DATA,

    START_CASHIER_WORK_SHIFT,
    END_CASHIER_WORK_SHIFT,


    GET_CITY_ACTION_LIST_MAP,
    GET_CATEGORY_PRICE_LIST,

    RESERVE,
    UN_RESERVE,
    GET_RESERVE,

    CREATE_ORDER,
    CANCEL_ORDER,
    CONFIRM_ORDER,

    REFUND_TICKET_PRICE_MAP,


    GET_ORDER,

    GET_ORDER_LIST,
    GET_ORDER_LIST_1,

    GET_ORDER_PAID_LIST,

    CREATE_ORDER_TICKET_PDF,
}
