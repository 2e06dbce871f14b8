/*
 * Callbacks receiving either a printed check notice or a non-null error.
 */
package client.cassa.pos.kkt.shtrihm.listener;

import org.jetbrains.annotations.NotNull;

public interface PrintCheckListener {

    void onCheckPrinted();

    void onError(@NotNull Exception e);

}
