/*
 * Gives where a seat sits as three optional strings. Rows and numbers are text, so a value such as
 * "12A" fits, and sorting them is textual rather than numeric.
 */
package server.protocol2.cassa;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Положение места в зале: сектор, ряд, номер.
 */
public class CassaSeatLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Any of the three parts may be null, so code that formats a location must handle each one
     * being absent.
     */
    @Nullable private final String sector;
    @Nullable private final String row;
    @Nullable private final String number;

    public CassaSeatLocation(@Nullable String sector, @Nullable String row, @Nullable String number) {
        this.sector = sector;
        this.row = row;
        this.number = number;
    }

    @Nullable
    public String getSector() {
        return sector;
    }

    @Nullable
    public String getRow() {
        return row;
    }

    @Nullable
    public String getNumber() {
        return number;
    }
}
