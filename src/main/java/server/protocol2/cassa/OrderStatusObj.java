/*
 * Serializable order status with a numeric id and a display name; with no equals of its own, two
 * instances with the same id are not equal.
 */
package server.protocol2.cassa;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Статус заказа: 1 создан, 2 оплачен, 3 отменён.
 */
public class OrderStatusObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The constructor accepts any int without checking it against the listed codes.
     */
    private final int id;
    @NotNull private final String name;

    public OrderStatusObj(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
