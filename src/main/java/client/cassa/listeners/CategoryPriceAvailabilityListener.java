/*
 * Reports a new int availability for a Long item id, plus a listener argument.
 */
package client.cassa.listeners;

public interface CategoryPriceAvailabilityListener {
    void onAvailabilityChanged(Long itemId, int availability, CategoryPriceAvailabilityListener notThis);
}
