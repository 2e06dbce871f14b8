/*
 * Immutable, serializable order record for reports. It holds the id, creation and payment times,
 * currency, the selling agent and frontend, acquiring and payment method, bank transaction data,
 * buyer contacts, gateway orders and tickets. The constructor stores each argument as given,
 * including both lists, and the getters return those same references. A list changed by its owner
 * after construction is therefore seen through this object. When the order goes through one-nio,
 * the Currency field uses the code-based serializer set up in OneNioSerializer, so the reading
 * side gets the JVM's shared Currency instance.
 */
package server.protocol2.reporter;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Currency;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.common.AcquiringObj;
import server.protocol2.common.PaymentMethodObj;

/**
 * Заказ для отчетов: кто и где продал, как оплачен, билеты заказа.
 */
public class OrderObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    /** Дата создания заказа. */
    @NotNull private final ZonedDateTime date;
    /** Дата получения оплаты (завершения заказа), если оплачен. */
    @Nullable private final ZonedDateTime processing;
    /**
     * TicketObj amounts carry no currency of their own, so this is the currency the order holds
     * for its tickets' prices, discounts and charges.
     */
    @NotNull private final Currency currency;
    @NotNull private final RAgent agent;
    @NotNull private final RFrontend frontend;
    @NotNull private final AcquiringObj acquiring;
    /**
     * Must not be null, so a method that is not known has to be an object such as the one from
     * PaymentMethodObj.getUnknown().
     */
    @NotNull private final PaymentMethodObj paymentMethod;
    /** Номер транзакции в банке. */
    @Nullable private final String paymentBankId;
    /** Статус транзакции в банке. */
    @Nullable private final String paymentBankStatus;
    /**
     * Buyer contacts; either may be null, and nothing here ties one to the other.
     */
    @Nullable private final String email;
    @Nullable private final String phone;
    /** Заказы у поставщиков билетов (ВБС). */
    @NotNull private final List<GatewayOrderObj> gatewayOrderList;
    /**
     * Each TicketObj also stores its own orderId; the constructor does not check that it matches
     * this order's id.
     */
    @NotNull private final List<TicketObj> ticketList;

    /**
     * Fourteen arguments in a fixed order; paymentBankId, paymentBankStatus, email and phone are
     * adjacent nullable strings, so swapping any of them compiles without error.
     */
    public OrderObj(long id, @NotNull ZonedDateTime date, @Nullable ZonedDateTime processing, @NotNull Currency currency,
                    @NotNull RAgent agent, @NotNull RFrontend frontend, @NotNull AcquiringObj acquiring,
                    @NotNull PaymentMethodObj paymentMethod, @Nullable String paymentBankId, @Nullable String paymentBankStatus,
                    @Nullable String email, @Nullable String phone,
                    @NotNull List<GatewayOrderObj> gatewayOrderList, @NotNull List<TicketObj> ticketList) {
        this.id = id;
        this.date = date;
        this.processing = processing;
        this.currency = currency;
        this.agent = agent;
        this.frontend = frontend;
        this.acquiring = acquiring;
        this.paymentMethod = paymentMethod;
        this.paymentBankId = paymentBankId;
        this.paymentBankStatus = paymentBankStatus;
        this.email = email;
        this.phone = phone;
        this.gatewayOrderList = gatewayOrderList;
        this.ticketList = ticketList;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public ZonedDateTime getDate() {
        return date;
    }

    @Nullable
    public ZonedDateTime getProcessing() {
        // Null for an order with no payment received, so code that groups by payment day or
        // measures time to payment must check it first.
        return processing;
    }

    @NotNull
    public Currency getCurrency() {
        return currency;
    }

    @NotNull
    public RAgent getAgent() {
        return agent;
    }

    @NotNull
    public RFrontend getFrontend() {
        return frontend;
    }

    @NotNull
    public AcquiringObj getAcquiring() {
        return acquiring;
    }

    @NotNull
    public PaymentMethodObj getPaymentMethod() {
        return paymentMethod;
    }

    @Nullable
    public String getPaymentBankId() {
        return paymentBankId;
    }

    @Nullable
    public String getPaymentBankStatus() {
        return paymentBankStatus;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    @NotNull
    public List<GatewayOrderObj> getGatewayOrderList() {
        // The same list passed to the constructor, with no copy or read-only wrapper made here.
        return gatewayOrderList;
    }

    @NotNull
    public List<TicketObj> getTicketList() {
        return ticketList;
    }
}
