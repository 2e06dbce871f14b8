/*
 * Serializable payment method with an id and a name, compared and hashed by id only. getUnknown
 * returns one shared instance with id 0 for a method that is not known.
 */
package server.protocol2.common;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Способ оплаты заказа; id совпадают с client.cassa.model.PaymentMethod (1 наличные, 2 POS).
 * Равенство по id.
 */
public class PaymentMethodObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One instance is reused for every getUnknown call, but since equals checks the id, any method
     * built with id 0 also equals it.
     */
    @NotNull
    private static final PaymentMethodObj UNKNOWN = new PaymentMethodObj(0, "Неизвестно");

    private final int id;
    @NotNull private final String name;

    public PaymentMethodObj(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    /** Способ оплаты не известен. */
    @NotNull
    public static PaymentMethodObj getUnknown() {
        return UNKNOWN;
    }

    public int getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Example: new PaymentMethodObj(1, "A") equals new PaymentMethodObj(1, "B"); null gives
        // false.
        return this == o || o instanceof PaymentMethodObj && id == ((PaymentMethodObj) o).id;
    }

    @Override
    public int hashCode() {
        // The id is the hash, which agrees with equals.
        return id;
    }
}
