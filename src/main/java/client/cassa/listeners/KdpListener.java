/*
 * Callback receiving an Integer through onKdpSet that may be null.
 */
package client.cassa.listeners;

import org.jetbrains.annotations.Nullable;

public interface KdpListener {
    void onKdpSet(@Nullable Integer kdp);
}
