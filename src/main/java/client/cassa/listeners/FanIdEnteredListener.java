/*
 * Callback receiving a map from Long keys to entered fan id strings.
 */
package client.cassa.listeners;

import java.util.Map;

public interface FanIdEnteredListener {
    void fanIdEntered(Map<Long, String> fanIdMap);
}
