/*
 * Describes one selectable seat: its Category, an optional number, sector, row and state, plus a
 * tariff and a fan id that can be changed after construction. Identity rests on the long id alone,
 * so two instances with the same id are equal in sets and maps whatever their other fields hold.
 */
package client.cassa.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaTariff;

public class SeatInfo {
    @NotNull private final Category category;
    @Nullable private CassaTariff tariff;
    @Nullable private final String seatNumber;
    @Nullable private final String sector;
    @Nullable private final String row;
    private final long id;
    @Nullable private final Integer state;
    @Nullable private String fanId;

    /**
     * Short form for seats without a tariff or fan id yet; both start as null.
     */
    public SeatInfo(@NotNull Category category, @Nullable String seatNumber, @Nullable String sector, @Nullable String row, long id, @Nullable Integer state) {
        this(category, null, seatNumber, sector, row, id, state, null);
    }

    public SeatInfo(@NotNull Category category, @Nullable CassaTariff tariff, @Nullable String seatNumber, @Nullable String sector, @Nullable String row, long id, @Nullable Integer state, @Nullable String fanId) {
        this.category = category;
        this.tariff = tariff;
        this.seatNumber = seatNumber;
        this.sector = sector;
        this.row = row;
        this.id = id;
        this.state = state;
        this.fanId = fanId;
    }

    @NotNull
    public Category getCategory() {
        return category;
    }

    @Nullable
    public CassaTariff getTariff() {
        return tariff;
    }

    public void setTariff(@Nullable CassaTariff tariff) {
        this.tariff = tariff;
    }

    @Nullable
    public String getSeatNumber() {
        return seatNumber;
    }

    @Nullable
    public String getSector() {
        return sector;
    }

    @Nullable
    public String getRow() {
        return row;
    }

    public long getId() {
        return id;
    }

    @Nullable
    public Integer getState() {
        return state;
    }

    @Nullable
    public String getFanId() {
        return fanId;
    }

    public void setFanId(@Nullable String fanId) {
        this.fanId = fanId;
    }

    /**
     * Compares only id and requires the exact same class, so a subclass instance never equals a
     * plain SeatInfo.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SeatInfo seatInfo = (SeatInfo) o;
        return id == seatInfo.id;
    }

    @Override
    public int hashCode() {
        // Same result as Long.hashCode: the high and low halves XORed. For example, id 4294967301
        // (2^32 + 5) gives 1 XOR 4294967301, which truncates to 4. Changing the tariff or fanId
        // leaves the hash unchanged.
        return (int) (id ^ (id >>> 32));
    }
}
