/*
 * Extends a show with its kind, lowest price and KDP flag, and works out summary data from its
 * event list on each call instead of storing it. The two date methods scan every event's show time
 * and keep the extreme date. getVenueMap gathers distinct venues in first-seen order. Nothing is
 * cached, so each call walks the list again.
 */
package server.protocol2.cassa;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import server.protocol2.common.KindObj;

/**
 * Актуальное представление в списке продаж. Даты и места проведения берутся из его событий,
 * поэтому список событий не должен быть пустым.
 */
public class CassaActionActual extends CassaAction<CassaActionEventActual> {
    private static final long serialVersionUID = 1L;

    @NotNull private final KindObj kind;
    @NotNull private final BigDecimal minPrice;
    /** Требуется ввод КДП перед выбором мест. */
    private final boolean kdp;

    public CassaActionActual(long id, @NotNull String name, @NotNull String smallPosterUrl, @NotNull String age,
                             @NotNull String legalOwner, @NotNull String legalOwnerInn, @NotNull String legalOwnerPhone,
                             @NotNull List<CassaActionEventActual> actionEventList,
                             @NotNull KindObj kind, @NotNull BigDecimal minPrice, boolean kdp) {
        super(id, name, smallPosterUrl, age, legalOwner, legalOwnerInn, legalOwnerPhone, actionEventList);
        this.kind = kind;
        this.minPrice = minPrice;
        this.kdp = kdp;
    }

    @NotNull
    public KindObj getKind() {
        return kind;
    }

    @NotNull
    public BigDecimal getMinPrice() {
        return minPrice;
    }

    public boolean isKdp() {
        return kdp;
    }

    /** Дата самого раннего события. */
    @NotNull
    public LocalDate getFirstActionEventDate() {
        LocalDate first = null;
        for (CassaActionEventActual event : getActionEventList()) {
            LocalDate date = event.getShowTime().toLocalDate();
            // Only dates are compared, so two events on the same day at different hours count as
            // one date. For events on 5, 3 and 9 March, first ends as 3 March.
            if (first == null || date.isBefore(first)) first = date;
        }
        return first;
    }

    /** Дата самого позднего события. */
    @NotNull
    public LocalDate getLastActionEventDate() {
        LocalDate last = null;
        for (CassaActionEventActual event : getActionEventList()) {
            LocalDate date = event.getShowTime().toLocalDate();
            // This mirrors the scan above: for events on 5, 3 and 9 March, last ends as 9 March.
            if (last == null || date.isAfter(last)) last = date;
        }
        return last;
    }

    /** Места проведения событий по id, в порядке событий. */
    @NotNull
    public Map<Long, CassaVenue> getVenueMap() {
        // A repeated venue id replaces the stored value but keeps its first position in the
        // LinkedHashMap, so for events at venues 7, 4, 7 the map order is 7, 4.
        Map<Long, CassaVenue> venueMap = new LinkedHashMap<>();
        for (CassaActionEventActual event : getActionEventList()) {
            venueMap.put(event.getVenue().getId(), event.getVenue());
        }
        return venueMap;
    }
}
