/*
 * Holds one unseat entry: a numeric id, the tariff category price it belongs to, and an optional
 * fan id that can be set or cleared after construction. Equality and hash code use only the id, so
 * two entries with the same id but a different price or fan id count as one entry in sets and map
 * keys. The mutable fan id takes no part in equality.
 */
package client.cassa.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnseatInfo {
    private final long id;
    private final @NotNull TariffCategoryPrice<?> tariffCategoryPrice;
    private @Nullable String fanId;

    public UnseatInfo(long id, @NotNull TariffCategoryPrice<?> tariffCategoryPrice) {
        this(id, tariffCategoryPrice, null);
    }

    public UnseatInfo(long id, @NotNull TariffCategoryPrice<?> tariffCategoryPrice, @Nullable String fanId) {
        this.id = id;
        this.tariffCategoryPrice = tariffCategoryPrice;
        this.fanId = fanId;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public TariffCategoryPrice<?> getTariffCategoryPrice() {
        return tariffCategoryPrice;
    }

    public @Nullable String getFanId() {
        return fanId;
    }

    public void setFanId(@Nullable String fanId) {
        this.fanId = fanId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof UnseatInfo))
            return false;
        UnseatInfo that = (UnseatInfo) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

}
