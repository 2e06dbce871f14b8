/*
 * Checks sums and counts of selected unseated places and seats, and which objects count as equal
 * when the same place comes back from elsewhere. Unseated places are grouped in a map keyed by
 * TariffCategoryPrice, so key equality decides whether a place found later in a reserve can be
 * removed from the selection. Seats are compared by id alone. The fixtures give one category with
 * a child tariff, used by all three tests.
 */
package client.cassa.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaCategoryPrice;
import server.protocol2.cassa.CassaCategoryPriceActual;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaTariff;
import server.protocol2.cassa.CassaVenue;

/** Prices, counts and identities of the places a cashier selects. */
class SelectionRulesTest {
    private static final CassaVenue VENUE = new CassaVenue(1L, "Зал", "ул. Тверская, 1", new CassaCity(1L, "Москва"));
    private static final CassaActionEvent EVENT = new CassaActionEvent(5L, LocalDateTime.of(2030, 5, 1, 19, 0), VENUE,
            Currency.getInstance("RUB"), false, false, false);
    private static final CassaAction<CassaActionEvent> ACTION = new CassaAction<>(10L, "Концерт", "", "", "ООО", "7701", "",
            Collections.singletonList(EVENT));
    /**
     * A tariff of 250 under a category price of 500, so the two prices can be told apart in a sum.
     */
    private static final CassaTariff CHILD = new CassaTariff(8L, "Детский", new BigDecimal("250"));
    /** As GET_CATEGORY_PRICE_LIST sends it. */
    private static final CassaCategoryPriceActual BALCONY = new CassaCategoryPriceActual(3L, "Балкон", new BigDecimal("500"), false,
            10, null, Collections.singletonList(CHILD));

    @Test
    void unseatSumTakesTariffPriceOverCategoryPriceTimesCount() {
        // Without a tariff the category price 500 applies; with CHILD, its 250.
        TariffCategoryPrice<?> full = new TariffCategoryPrice<>(BALCONY);
        TariffCategoryPrice<?> child = new TariffCategoryPrice<>(BALCONY, CHILD);
        TariffCategoryPrice<?> stalls = new TariffCategoryPrice<>(new CassaCategoryPriceActual(4L, "Партер", new BigDecimal("900"), false,
                0, null, Collections.emptyList()));
        HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats = new HashMap<>();
        unseats.put(full, new HashSet<>(Arrays.asList(new UnseatInfo(1L, full), new UnseatInfo(2L, full), new UnseatInfo(3L, full))));
        unseats.put(child, new HashSet<>(Collections.singletonList(new UnseatInfo(4L, child))));
        // An empty set adds nothing to the sum or the count.
        unseats.put(stalls, new HashSet<>());

        SelectedUnseats selected = new SelectedUnseats(unseats, EVENT, ACTION, VENUE);

        // Three full places at 500 make 1500, one child place at 250 adds 250 and the empty stalls
        // group adds 0, giving 1750 over 4 places.
        assertEquals(new BigDecimal("1750"), selected.sum());
        assertEquals(4, selected.amount());
    }

    @Test
    void categoryPriceKeyIsCategoryIdAndTariffId() {
        // the reserve brings its own instances of the category and tariff
        TariffCategoryPrice<?> fromList = new TariffCategoryPrice<>(BALCONY, CHILD);
        // Built from new objects with the same category id 3 and tariff id 8, so equality cannot
        // rest on identity.
        TariffCategoryPrice<?> fromReserve = new TariffCategoryPrice<>(new CassaCategoryPrice(3L, "Балкон", new BigDecimal("500"), false),
                new CassaTariff(8L, "Детский", new BigDecimal("250")));
        HashMap<TariffCategoryPrice<?>, Set<UnseatInfo>> unseats = new HashMap<>();
        unseats.put(fromList, new HashSet<>(Collections.singletonList(new UnseatInfo(4L, fromList))));

        assertTrue(unseats.containsKey(fromReserve));
        // The place with a Fan ID still equals the one without, so removal finds it.
        assertTrue(unseats.get(fromReserve).remove(new UnseatInfo(4L, fromReserve, "FAN-1")));
        assertNotEquals(fromList, new TariffCategoryPrice<>(BALCONY));
        // The first inequality shows that the tariff counts in the key; this one shows that the
        // category id does.
        assertNotEquals(new TariffCategoryPrice<>(BALCONY), new TariffCategoryPrice<>(new CassaCategoryPrice(4L, "Балкон", new BigDecimal("500"), false)));
    }

    @Test
    void seatIsOneEntryPerIdWhateverItsTariff() {
        Category category = new Category(3L, new BigDecimal("500"), "Партер", null, "cat3", Collections.singletonList(CHILD));
        List<SeatInfo> seats = new ArrayList<>(Arrays.asList(
                new SeatInfo(category, "1", "A", "1", 101L, 0), new SeatInfo(category, "2", "A", "1", 102L, 0)));
        SelectedSeats selected = new SelectedSeats(EVENT, ACTION, seats);

        // the seat as removed from the plan, after the cashier picked a tariff and a Fan ID for it
        SeatInfo removed = new SeatInfo(category, CHILD, "1", "A", "1", 101L, 0, "FAN-1");
        // Removal succeeds although the removed seat carries a tariff and Fan ID the listed one
        // lacks, since only id 101 is compared; seat 102 remains.
        assertTrue(selected.getSeats().remove(removed));
        assertEquals(1, selected.amount());
    }
}
