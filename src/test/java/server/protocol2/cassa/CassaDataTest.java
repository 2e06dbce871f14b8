/*
 * Checks rules the desk relies on in server data. CassaActionActual must derive its first and last
 * event dates and its venue map from its events, whatever order they come in. Cities, venues,
 * category prices, events and tariffs that are built separately must compare equal, and a city or
 * a venue stays equal even with another name or address. Each test builds its own objects from the
 * shared city and venue constants.
 */
package server.protocol2.cassa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import server.protocol2.common.KindObj;

/** Rules the desk relies on in the data the server sends. */
class CassaDataTest {
    private static final CassaCity MOSCOW = new CassaCity(1L, "Москва");
    private static final CassaVenue HALL = new CassaVenue(2L, "Зал", "ул. Тверская, 1", MOSCOW);
    private static final CassaVenue CLUB = new CassaVenue(3L, "Клуб", "ул. Арбат, 2", MOSCOW);

    private static CassaActionEventActual event(long id, LocalDateTime showTime, CassaVenue venue) {
        return new CassaActionEventActual(id, showTime, venue, Currency.getInstance("RUB"), false, false, false, null, false);
    }

    @Test
    void actionDatesAndVenuesComeFromItsEventsInAnyOrder() {
        // The events are out of date order, and event 22 carries a new venue equal to CLUB. So the
        // dates must come from 1 May (the second event) and 9 May (the third).
        CassaActionActual action = new CassaActionActual(10L, "Концерт", "", "", "ООО", "7701", "", Arrays.asList(
                event(21L, LocalDateTime.of(2030, 5, 3, 19, 0), HALL),
                event(22L, LocalDateTime.of(2030, 5, 1, 23, 30), new CassaVenue(3L, "Клуб", "ул. Арбат, 2", MOSCOW)),
                event(23L, LocalDateTime.of(2030, 5, 9, 12, 0), CLUB)),
                KindObj.NONE, new BigDecimal("500"), false);

        assertEquals(LocalDate.of(2030, 5, 1), action.getFirstActionEventDate());
        assertEquals(LocalDate.of(2030, 5, 9), action.getLastActionEventDate());
        // Venues 2, 3 and 3 give two keys, and comparing them as a list also checks that they come
        // in the order 2, 3.
        assertEquals(Arrays.asList(2L, 3L), Arrays.asList(action.getVenueMap().keySet().toArray()));
    }

    @Test
    void keysAreEqualByIdAcrossInstancesSentApart() {
        Map<CassaCity, String> cities = new HashMap<>();
        cities.put(MOSCOW, "found");
        // A new city with id 1 and another name finds MOSCOW's entry, so hashing and equality hold
        // across instances.
        assertEquals("found", cities.get(new CassaCity(1L, "г. Москва")));
        assertNotEquals(MOSCOW, new CassaCity(2L, "Москва"));

        // the reserve's plain category price against the priced list's actual one, both ways
        CassaCategoryPrice reserved = new CassaCategoryPrice(3L, "Балкон", new BigDecimal("500"), false);
        CassaCategoryPriceActual listed = new CassaCategoryPriceActual(3L, "Балкон", new BigDecimal("500"), false, 7, null,
                Collections.emptyList());
        // This is checked both ways with equal hashes, so a base price and its Actual subclass
        // match whichever side of a map or set each one is on.
        assertEquals(reserved, listed);
        assertEquals(listed, reserved);
        assertEquals(reserved.hashCode(), listed.hashCode());

        CassaActionEvent inCart = new CassaActionEvent(21L, LocalDateTime.of(2030, 5, 3, 19, 0), HALL, Currency.getInstance("RUB"),
                false, false, false);
        assertEquals(inCart, event(21L, LocalDateTime.of(2030, 5, 3, 19, 0), HALL));
        assertEquals(new CassaTariff(8L, "Детский", new BigDecimal("250")), new CassaTariff(8L, "Детский", new BigDecimal("250")));
        assertEquals(CLUB, new CassaVenue(3L, "Клуб", "", MOSCOW));
    }
}
