/*
 * Immutable, serializable sector, row and seat number of a ticket, all kept as non-null strings so
 * non-numeric labels pass through unchanged.
 */
package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Сектор, ряд и место билета, как они напечатаны на билете.
 */
public class SeatLocationObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * TicketObj holds this whole object as nullable, so a ticket without a seat has no instance at
     * all rather than one with empty strings.
     */
    @NotNull private final String sector;
    @NotNull private final String row;
    @NotNull private final String number;

    public SeatLocationObj(@NotNull String sector, @NotNull String row, @NotNull String number) {
        this.sector = sector;
        this.row = row;
        this.number = number;
    }

    @NotNull
    public String getSector() {
        return sector;
    }

    @NotNull
    public String getRow() {
        return row;
    }

    @NotNull
    public String getNumber() {
        return number;
    }
}
