/*
 * SVG fetch callback: non-null raw bytes on success, a non-null Exception on failure.
 */
package client.cassa.listeners;

import org.jetbrains.annotations.NotNull;

public interface GetSvgListener {
    void onGetSvg(@NotNull byte[] svg);
    void onGetSvgFailed(@NotNull Exception e);
}
