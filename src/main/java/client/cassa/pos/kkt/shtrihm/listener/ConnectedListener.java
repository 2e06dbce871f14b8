/*
 * Callbacks for a connection attempt: success, an expected error, or an unexpected error.
 */
package client.cassa.pos.kkt.shtrihm.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Слушатель для подключения ККТ
 */
public interface ConnectedListener {

    void onConnected();

    void onError(@NotNull Exception e);

    void onUnexpectedError(@NotNull Exception e);

}
