/*
 * Base event of one command: it holds the command it belongs to, which listeners read back through
 * getSource, for example to fetch its tag.
 */
package client.net2.listener;

import client.net2.NetCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Событие команды.
 */
public class NetEvent<Q, R> {
    private final NetCommand<Q, R> source;

    public NetEvent(@NotNull NetCommand<Q, R> source) {
        this.source = source;
    }

    @NotNull
    public NetCommand<Q, R> getSource() {
        return source;
    }
}
