/*
 * One command bound to a pool. TypedNetPool.create builds it with the service's default timeout
 * and event mode; the chained setters, each returning this, adjust it; send hands it to the pool.
 * The name and request are fixed at creation. The timeout is read once, while send runs, but the
 * event mode is read again for every event, so setters belong before send.
 */
package client.net2.service;

import client.net2.NetCommand;
import client.net2.listener.NetListener;
import client.net2.listener.mode.EventMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Команда пула: настраивается цепочкой и отправляется {@link #send}.
 */
public class NetServiceCommand<Q, R> implements NetCommand<Q, R> {
    private final TypedNetPool<Q, R> pool;
    private final String command;
    private final Q request;
    /**
     * Stays null until tag is called; getRequiredTag throws in that case.
     */
    private Object tag;
    /**
     * Only a value above 0 is applied to the HTTP request; 0 or less leaves the exchange without a
     * total time limit.
     */
    private long timeout;
    private EventMode eventMode;

    NetServiceCommand(@NotNull TypedNetPool<Q, R> pool, @NotNull String command, @Nullable Q request, long timeout, @NotNull EventMode eventMode) {
        this.pool = pool;
        this.command = command;
        this.request = request;
        this.timeout = timeout;
        this.eventMode = eventMode;
    }

    /**
     * Метка отправителя, вернется в событиях через {@code getSource().getRequiredTag()}.
     */
    @NotNull
    public NetServiceCommand<Q, R> tag(@Nullable Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * @param timeout мс до ответа; 0 - без ограничения
     */
    @NotNull
    public NetServiceCommand<Q, R> timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @NotNull
    public NetServiceCommand<Q, R> eventMode(@NotNull EventMode eventMode) {
        this.eventMode = eventMode;
        return this;
    }

    /**
     * Отправляет команду; ответ или ошибка придут слушателю и слушателям пула.
     */
    public void send(@NotNull NetListener<Q, R> listener) {
        // Each call goes through the pool to TypedNetService.execute and issues a fresh HTTP
        // request, so sending the same command twice produces two exchanges.
        pool.send(this, listener);
    }

    @NotNull
    @Override
    public String getCommand() {
        return command;
    }

    @Nullable
    @Override
    public Q getRequest() {
        return request;
    }

    @NotNull
    @Override
    public Object getRequiredTag() {
        // Throws IllegalStateException for an untagged command, so a listener that relies on tags
        // fails immediately instead of working with null.
        if (tag == null) throw new IllegalStateException("У команды " + command + " нет метки");
        return tag;
    }

    /**
     * Package-private; read by TypedNetService.execute when the request is built.
     */
    long getTimeout() {
        return timeout;
    }

    @NotNull
    EventMode getEventMode() {
        return eventMode;
    }
}
