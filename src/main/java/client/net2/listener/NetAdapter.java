/*
 * Listener with all three callbacks left empty, so a subclass overrides only the events it needs
 * and silently ignores the rest.
 */
package client.net2.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Слушатель, который ничего не делает; наследники переопределяют нужное.
 */
public class NetAdapter<Q, R> implements NetListener<Q, R> {
    @Override
    public void onState(@NotNull NetEvent<Q, R> event, @NotNull NetState state) {
    }

    @Override
    public void onResult(@NotNull NetResultEvent<Q, R> result) {
    }

    @Override
    public void onError(@NotNull NetErrorEvent<Q, R> error) {
    }
}
