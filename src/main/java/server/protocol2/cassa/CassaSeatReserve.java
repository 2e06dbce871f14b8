/*
 * Describes one booked item in the cart: its id, price category, optional tariff, optional place
 * and its own service charge. The item holds no event; CassaReserve supplies that link by keying
 * lists of these items by event id.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Забронированное место (или безместовый билет) в корзине.
 */
public class CassaSeatReserve implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    /**
     * Categories and tariffs compare by id, so items can be grouped by getCategoryPrice() in a
     * hash map even when different instances are loaded.
     */
    @NotNull private final CassaCategoryPrice categoryPrice;
    @Nullable private final CassaTariff tariff;
    /** Есть только у мест с размещением. */
    @Nullable private final CassaSeatLocation location;
    @NotNull private final BigDecimal serviceCharge;

    public CassaSeatReserve(long id, @NotNull CassaCategoryPrice categoryPrice, @Nullable CassaTariff tariff,
                            @Nullable CassaSeatLocation location, @NotNull BigDecimal serviceCharge) {
        this.id = id;
        this.categoryPrice = categoryPrice;
        this.tariff = tariff;
        this.location = location;
        this.serviceCharge = serviceCharge;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public CassaCategoryPrice getCategoryPrice() {
        return categoryPrice;
    }

    @Nullable
    public CassaTariff getTariff() {
        return tariff;
    }

    @Nullable
    public CassaSeatLocation getLocation() {
        return location;
    }

    @NotNull
    public BigDecimal getServiceCharge() {
        return serviceCharge;
    }
}
