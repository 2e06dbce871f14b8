/*
 * Immutable, serializable ticket record for reports: its own and order ids, the session, seat,
 * price category and tariff, nominal price, discount, service charge, holder status, refund time
 * and barcode. getTotalPrice derives the amount from the three money fields on each call instead
 * of storing it. The nested HolderStatus enum maps numeric status codes to constants and back by
 * id.
 */
package server.protocol2.reporter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Билет заказа для отчетов: событие, место, цены и статус держателя.
 */
public class TicketObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    /**
     * Id of the owning order; OrderObj keeps tickets in a list, and this lets a ticket taken out
     * of that list still be traced to its order.
     */
    private final long orderId;
    @NotNull private final ActionEventObj actionEvent;
    /**
     * A primitive, so it holds some value even when seatLocation is null; nothing here ties the
     * two together.
     */
    private final long seatId;
    /** Сектор, ряд и место; нет у билетов без места. */
    @Nullable private final SeatLocationObj seatLocation;
    /** Ценовая категория. */
    @NotNull private final String category;
    @Nullable private final String tariff;
    /** Номинал. */
    @NotNull private final BigDecimal price;
    /**
     * An amount subtracted from the price, not a percentage, since getTotalPrice uses it directly.
     */
    @NotNull private final BigDecimal discount;
    @Nullable private final String discountReason;
    /** Сервисный сбор. */
    @NotNull private final BigDecimal charge;
    @NotNull private final HolderStatus holderStatus;
    /**
     * The constructor does not check this against holderStatus, so the date and the status are set
     * independently.
     */
    @Nullable private final ZonedDateTime refundDate;
    @NotNull private final String barcode;

    public TicketObj(long id, long orderId, @NotNull ActionEventObj actionEvent, long seatId, @Nullable SeatLocationObj seatLocation,
                     @NotNull String category, @Nullable String tariff, @NotNull BigDecimal price, @NotNull BigDecimal discount,
                     @Nullable String discountReason, @NotNull BigDecimal charge, @NotNull HolderStatus holderStatus,
                     @Nullable ZonedDateTime refundDate, @NotNull String barcode) {
        this.id = id;
        this.orderId = orderId;
        this.actionEvent = actionEvent;
        this.seatId = seatId;
        this.seatLocation = seatLocation;
        this.category = category;
        this.tariff = tariff;
        this.price = price;
        this.discount = discount;
        this.discountReason = discountReason;
        this.charge = charge;
        this.holderStatus = holderStatus;
        this.refundDate = refundDate;
        this.barcode = barcode;
    }

    public long getId() {
        return id;
    }

    public long getOrderId() {
        return orderId;
    }

    @NotNull
    public ActionEventObj getActionEvent() {
        return actionEvent;
    }

    public long getSeatId() {
        return seatId;
    }

    @Nullable
    public SeatLocationObj getSeatLocation() {
        return seatLocation;
    }

    @NotNull
    public String getCategory() {
        return category;
    }

    @Nullable
    public String getTariff() {
        return tariff;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @NotNull
    public BigDecimal getDiscount() {
        return discount;
    }

    @Nullable
    public String getDiscountReason() {
        return discountReason;
    }

    @NotNull
    public BigDecimal getCharge() {
        return charge;
    }

    /** Итог: номинал минус скидка плюс сервисный сбор. */
    @NotNull
    public BigDecimal getTotalPrice() {
        // Example: price 1000.00, discount 150.00 and charge 50.00 give 1000.00 − 150.00 + 50.00 =
        // 900.00. BigDecimal keeps the larger scale, so nothing is rounded. A discount larger than
        // price plus charge gives a negative total.
        return price.subtract(discount).add(charge);
    }

    @NotNull
    public HolderStatus getHolderStatus() {
        return holderStatus;
    }

    @Nullable
    public ZonedDateTime getRefundDate() {
        return refundDate;
    }

    @NotNull
    public String getBarcode() {
        return barcode;
    }

    /**
     * Статус билета у держателя: продан, возвращен кассой/агентом, возвращен поставщиком (ВБС).
     */
    public enum HolderStatus {
        SOLD(1),
        REFUND(2),
        /**
         * Codes 1 to 3 are matched by getHolderStatus through id, not ordinal, so reordering the
         * constants does not change their codes.
         */
        REFUND_GATEWAY(3);

        private final int id;

        HolderStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * @throws IllegalArgumentException если статуса с таким id нет
         */
        @NotNull
        public static HolderStatus getHolderStatus(int id) {
            // A linear scan over the three constants; values() returns a new array on each call,
            // which costs little at this size.
            for (HolderStatus holderStatus : values()) {
                if (holderStatus.id == id) return holderStatus;
            }
            // Example: id 2 returns REFUND, while id 0 or 4 reaches this line and throws.
            throw new IllegalArgumentException("Неизвестный статус билета: " + id);
        }
    }
}
