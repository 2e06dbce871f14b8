/*
 * Describes one sale event: when it runs, where, in which currency, and three required-data flags.
 * Identity is its id alone, so two objects loaded separately for the same event are equal and land
 * in the same hash bucket.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Currency;

import org.jetbrains.annotations.NotNull;

/**
 * Событие (сеанс) представления. Равенство по id: события - ключи карт выбранных мест.
 */
public class CassaActionEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final LocalDateTime showTime;
    @NotNull private final CassaVenue venue;
    @NotNull private final Currency currency;
    private final boolean fanIdRequired;
    private final boolean fullNameRequired;
    private final boolean phoneRequired;

    public CassaActionEvent(long id, @NotNull LocalDateTime showTime, @NotNull CassaVenue venue, @NotNull Currency currency,
                            boolean fanIdRequired, boolean fullNameRequired, boolean phoneRequired) {
        this.id = id;
        this.showTime = showTime;
        this.venue = venue;
        this.currency = currency;
        this.fanIdRequired = fanIdRequired;
        this.fullNameRequired = fullNameRequired;
        this.phoneRequired = phoneRequired;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public LocalDateTime getShowTime() {
        return showTime;
    }

    @NotNull
    public CassaVenue getVenue() {
        return venue;
    }

    @NotNull
    public Currency getCurrency() {
        return currency;
    }

    public boolean isFanIdRequired() {
        return fanIdRequired;
    }

    public boolean isFullNameRequired() {
        return fullNameRequired;
    }

    public boolean isPhoneRequired() {
        return phoneRequired;
    }

    @Override
    public boolean equals(Object o) {
        // Because of instanceof, a subclass such as CassaActionEventActual equals a plain event
        // with the same id. No other field is compared, so differing show times do not affect
        // equality.
        return this == o || o instanceof CassaActionEvent && id == ((CassaActionEvent) o).id;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, to match equals. For example, id 42 hashes to 42.
        return Long.hashCode(id);
    }
}
