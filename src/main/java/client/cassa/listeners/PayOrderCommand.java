package client.cassa.listeners;

import client.cassa.utils.Consumer;

import server.protocol2.cassa.CassaOrder;

/**
 * Интерфейс используется для оплаты заказа
 */
public interface PayOrderCommand {
    /**
     * Оплатить текущий заказ
     * @param onPaymentResult callback, принимающий результат оплаты заказа
     */
    void payOrder(Consumer<CassaOrder> onPaymentResult);
}
