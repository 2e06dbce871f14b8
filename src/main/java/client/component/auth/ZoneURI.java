package client.component.auth;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * Адреса серверов по зонам: первый адрес зоны рабочий, остальные - резервные, на которые
 * переходят по очереди. Используется из разных потоков.
 */
public final class ZoneURI {
    @NotNull
    private final Map<AuthZone, List<URI>> uris;
    /**
     * Index of the address in use per zone; it only ever moves forward and never returns to the
     * first address.
     */
    @NotNull
    private final Map<AuthZone, Integer> current = new EnumMap<>(AuthZone.class);

    private ZoneURI(@NotNull Map<AuthZone, List<URI>> uris) {
        this.uris = uris;
        // Only zones given to the builder are known; any other zone makes get and hasNext throw a
        // NullPointerException.
        for (AuthZone zone : uris.keySet()) {
            current.put(zone, 0);
        }
    }

    /**
     * @return the address of the zone in use now
     */
    @NotNull
    public synchronized URI get(@NotNull AuthZone zone) {
        return uris.get(zone).get(current.get(zone));
    }

    /**
     * @return whether the zone has a reserve address left after the one in use
     */
    public synchronized boolean hasNext(@NotNull AuthZone zone) {
        // With three addresses and index 1, 2 < 3, so one reserve remains.
        return current.get(zone) + 1 < uris.get(zone).size();
    }

    /**
     * Switches the zone to its next reserve address.
     *
     * @return the new address
     * @throws NoSuchElementException when no reserve address is left
     */
    @NotNull
    public synchronized URI setNext(@NotNull AuthZone zone) {
        // Check and increment run under one lock, so two threads cannot both move past the last
        // address.
        if (!hasNext(zone)) {
            throw new NoSuchElementException("Нет резервного адреса для зоны " + zone);
        }
        current.put(zone, current.get(zone) + 1);
        return get(zone);
    }

    public static final class Builder {
        @NotNull
        private final Map<AuthZone, List<URI>> uris = new EnumMap<>(AuthZone.class);

        /**
         * Adds addresses of the zone in their order; surrounding spaces are dropped.
         */
        @NotNull
        public Builder addUris(@NotNull AuthZone zone, @NotNull String... addresses) throws URISyntaxException {
            // Repeated calls for a zone append to its list, keeping their order.
            List<URI> list = uris.computeIfAbsent(zone, z -> new ArrayList<>());
            for (String address : addresses) {
                // A malformed address throws URISyntaxException; addresses before it in the same
                // call stay added.
                list.add(new URI(address.trim()));
            }
            return this;
        }

        @NotNull
        public ZoneURI build() {
            // The map is copied but the lists are not: adding addresses to an existing zone after
            // build also changes the built instance.
            return new ZoneURI(new EnumMap<>(uris));
        }
    }
}
