/*
 * Event handed to onError: it carries its source command through NetEvent, plus the Throwable that
 * ended the command without a usable reply.
 */
package client.net2.listener;

import client.net2.NetCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Команда не получила ответа.
 */
public class NetErrorEvent<Q, R> extends NetEvent<Q, R> {
    private final Throwable failure;

    public NetErrorEvent(@NotNull NetCommand<Q, R> source, @NotNull Throwable failure) {
        super(source);
        this.failure = failure;
    }

    @NotNull
    public Throwable getFailure() {
        return failure;
    }
}
