/*
 * Payment methods, each carrying a display title and a numeric id; valueOf(int) maps an id back to
 * its constant.
 */
package client.cassa.model;

import org.jetbrains.annotations.NotNull;

public enum PaymentMethod {
    CASH("Наличными", 1), POS("POS-Терминал", 2);

    @NotNull private final String title;
    private final int id;

    PaymentMethod(@NotNull String title, int id) {
        this.title = title;
        this.id = id;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear scan over values(); for example, valueOf(2) returns POS, while an unmatched id such
     * as 3 throws IllegalArgumentException rather than returning null.
     */
    public static PaymentMethod valueOf(int id) {
        for (PaymentMethod pm : values()) {
            if (pm.getId() == id) {
                return pm;
            }
        }
        throw new IllegalArgumentException("неизвестный способ оплаты");
    }
}
