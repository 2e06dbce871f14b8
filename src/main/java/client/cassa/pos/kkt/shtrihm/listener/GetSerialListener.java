/*
 * Callbacks delivering either a non-null serial string or the exception raised instead.
 */
package client.cassa.pos.kkt.shtrihm.listener;

import org.jetbrains.annotations.NotNull;

public interface GetSerialListener {

	void onGetSerial(@NotNull String serial);

	void onError(@NotNull Exception e);

}
