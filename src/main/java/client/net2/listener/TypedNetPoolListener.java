/*
 * Listener attached to a pool instead of a single command: each method receives the command as its
 * first argument, next to the same event that the command's own listener gets.
 */
package client.net2.listener;

import client.net2.NetCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Слушатель пула: слышит все его команды.
 */
public interface TypedNetPoolListener<Q, R> {
    void onState(@NotNull NetCommand<Q, R> netCommand, @NotNull NetEvent<Q, R> event, @NotNull NetState state);

    void onResult(@NotNull NetCommand<Q, R> netCommand, @NotNull NetResultEvent<Q, R> result);

    void onError(@NotNull NetCommand<Q, R> netCommand, @NotNull NetErrorEvent<Q, R> error);
}
