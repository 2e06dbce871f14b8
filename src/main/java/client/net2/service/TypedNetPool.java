/*
 * Groups commands for one service and fans out their events. send wraps the caller's listener in
 * one that hands each event first to every pool listener, through that listener's own EventMode,
 * and then to the command's listener through the command's mode. Hand-off follows the order in
 * which listeners were added; with EDT_INVOKE_LATER the call itself runs later on the Swing
 * thread. The listener list is copy-on-write and is shared by every pool made through duplicate.
 */
package client.net2.service;

import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetListener;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.listener.TypedNetPoolListener;
import client.net2.listener.mode.EventMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Пул команд одного сервиса. Слушатели пула слышат все команды, каждый в своем режиме событий.
 */
public class TypedNetPool<Q, R> {
    private final TypedNetService<Q, R> service;
    /**
     * The same list object is shared by every pool made through duplicate, so a listener added to
     * any one of them hears the commands of all of them.
     */
    private final List<PoolListener<Q, R>> poolListeners;

    public TypedNetPool(@NotNull TypedNetService<Q, R> service) {
        // Copy-on-write list: the loops in send iterate a snapshot, so a listener added while an
        // event is being delivered only hears later events.
        this(service, new CopyOnWriteArrayList<>());
    }

    private TypedNetPool(@NotNull TypedNetService<Q, R> service, @NotNull List<PoolListener<Q, R>> poolListeners) {
        this.service = service;
        this.poolListeners = poolListeners;
    }

    @NotNull
    public TypedNetService<Q, R> getService() {
        return service;
    }

    /**
     * Команда с таймаутом и режимом событий сервиса по умолчанию.
     */
    @NotNull
    public NetServiceCommand<Q, R> create(@NotNull String command, @Nullable Q request) {
        // The service defaults are copied into the command here; the command's own setters can
        // change them afterwards.
        return new NetServiceCommand<>(this, command, request, service.getDefaultTimeout(), service.getDefaultEventMode());
    }

    /**
     * Слушатель вызывается в сетевом потоке.
     */
    public void addPoolListener(@NotNull TypedNetPoolListener<Q, R> listener) {
        addPoolListener(listener, EventMode.STANDARD);
    }

    public void addPoolListener(@NotNull TypedNetPoolListener<Q, R> listener, @NotNull EventMode eventMode) {
        // No duplicate check: adding the same listener twice makes it receive every event twice.
        poolListeners.add(new PoolListener<>(listener, eventMode));
    }

    /**
     * Новый пул на другом сервисе с теми же слушателями пула (и теми, что добавят потом в любой из них).
     */
    @NotNull
    public TypedNetPool<Q, R> duplicate(@NotNull TypedNetService<Q, R> service) {
        // Passes the list itself rather than a copy, which is what keeps both pools' listeners in
        // step.
        return new TypedNetPool<>(service, poolListeners);
    }

    void send(@NotNull NetServiceCommand<Q, R> command, @NotNull NetListener<Q, R> listener) {
        // TypedNetService.execute calls this wrapper with STARTED on the sending thread and with
        // later events on the network thread; when encoding fails, every event comes on the
        // sending thread.
        service.execute(command, new NetListener<Q, R>() {
            @Override
            public void onState(@NotNull NetEvent<Q, R> event, @NotNull NetState state) {
                for (PoolListener<Q, R> pl : poolListeners)
                    pl.eventMode.execute(() -> pl.listener.onState(command, event, state));
                command.getEventMode().execute(() -> listener.onState(event, state));
            }

            @Override
            public void onResult(@NotNull NetResultEvent<Q, R> result) {
                for (PoolListener<Q, R> pl : poolListeners)
                    pl.eventMode.execute(() -> pl.listener.onResult(command, result));
                command.getEventMode().execute(() -> listener.onResult(result));
            }

            @Override
            public void onError(@NotNull NetErrorEvent<Q, R> error) {
                for (PoolListener<Q, R> pl : poolListeners)
                    pl.eventMode.execute(() -> pl.listener.onError(command, error));
                command.getEventMode().execute(() -> listener.onError(error));
            }
        });
    }

    /**
     * Pairs a pool listener with the EventMode in which it must be called.
     */
    private static final class PoolListener<Q, R> {
        final TypedNetPoolListener<Q, R> listener;
        final EventMode eventMode;

        PoolListener(TypedNetPoolListener<Q, R> listener, EventMode eventMode) {
            this.listener = listener;
            this.eventMode = eventMode;
        }
    }
}
