/*
 * Holds an order snapshot: status, payment method, buyer name, money amounts in a single currency,
 * a timeout, and seat and ticket lists. Every amount is stored as given and none is computed from
 * the others, so totalSum must already agree with price, discount and serviceCharge. For example,
 * price 1000, discount 100 and serviceCharge 50 give a totalSum of 950.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Currency;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.common.PaymentMethodObj;

/**
 * Заказ. До оплаты несёт места (seatList), после оплаты - билеты (ticketList).
 * Итог: price - discount + serviceCharge.
 */
public class CassaOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final Instant date;
    @NotNull private final OrderStatusObj status;
    @NotNull private final PaymentMethodObj paymentMethod;
    @Nullable private final String fullName;
    /**
     * One currency field covers every amount in the order; the amounts carry no currency of their
     * own.
     */
    @NotNull private final Currency currency;
    /**
     * Amounts are BigDecimal, so compare them with compareTo. equals also compares scale, so 100.0
     * and 100.00 are not equal under it.
     */
    @NotNull private final BigDecimal price;
    @NotNull private final BigDecimal discount;
    @NotNull private final BigDecimal serviceCharge;
    @NotNull private final BigDecimal totalSum;
    @NotNull private final Duration orderTimeout;
    /**
     * Both lists are non-null by contract, so a list unused at the order's current stage must be
     * passed as an empty list. Each list is stored by reference without a copy.
     */
    @NotNull private final List<CassaSeatOrder> seatList;
    @NotNull private final List<CassaTicket> ticketList;

    public CassaOrder(long id, @NotNull Instant date, @NotNull OrderStatusObj status, @NotNull PaymentMethodObj paymentMethod,
                      @Nullable String fullName, @NotNull Currency currency,
                      @NotNull BigDecimal price, @NotNull BigDecimal discount, @NotNull BigDecimal serviceCharge,
                      @NotNull BigDecimal totalSum, @NotNull Duration orderTimeout,
                      @NotNull List<CassaSeatOrder> seatList, @NotNull List<CassaTicket> ticketList) {
        this.id = id;
        this.date = date;
        this.status = status;
        this.paymentMethod = paymentMethod;
        this.fullName = fullName;
        this.currency = currency;
        this.price = price;
        this.discount = discount;
        this.serviceCharge = serviceCharge;
        this.totalSum = totalSum;
        this.orderTimeout = orderTimeout;
        this.seatList = seatList;
        this.ticketList = ticketList;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public Instant getDate() {
        return date;
    }

    @NotNull
    public OrderStatusObj getStatus() {
        return status;
    }

    @NotNull
    public PaymentMethodObj getPaymentMethod() {
        return paymentMethod;
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    @NotNull
    public Currency getCurrency() {
        return currency;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @NotNull
    public BigDecimal getDiscount() {
        return discount;
    }

    @NotNull
    public BigDecimal getServiceCharge() {
        return serviceCharge;
    }

    @NotNull
    public BigDecimal getTotalSum() {
        return totalSum;
    }

    @NotNull
    public Duration getOrderTimeout() {
        return orderTimeout;
    }

    @NotNull
    public List<CassaSeatOrder> getSeatList() {
        return seatList;
    }

    @NotNull
    public List<CassaTicket> getTicketList() {
        return ticketList;
    }
}
