/*
 * Sends each command as one HTTP POST to a fixed URI and turns the reply into either a result or
 * an error for a single listener. execute encodes the request, sets X-Command, Authorization when
 * present and the timeout, reports STARTED and sends. Jetty's buffering listener then checks
 * status and headers, decodes the body and reports COMPLETED and onResult, or FAILED and onError
 * through fail. Only the authorization value can change after build.
 */
package client.net2.service;

import client.net2.DataConverter;
import client.net2.jetty.JettyNetTransport;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetListener;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.listener.mode.EventMode;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Сервис на одном адресе: шлет команды по правилам из {@code client.net2} (package-info) и разбирает ответы.
 */
public class TypedNetService<Q, R> {
    private static final String COMMAND_HEADER = "X-Command";
    private static final String SERVER_TIME_HEADER = "X-Server-Time";
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes; Jetty aborts a reply whose body grows past this, and
     * the aborted exchange reaches fail as a failed result.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024 * 1024;

    private final URI uri;
    private final JettyNetTransport transport;
    private final DataConverter converter;
    private final Class<Q> requestClass;
    private final Class<R> responseClass;
    private final long defaultTimeout;
    private final EventMode defaultEventMode;
    /**
     * Volatile because setAuthorization may run on another thread than the one sending; each send
     * reads the latest value.
     */
    private volatile String authorization;

    private TypedNetService(@NotNull Builder<Q, R> builder) {
        this.uri = builder.uri;
        this.transport = builder.transport;
        this.converter = builder.converter;
        this.requestClass = builder.requestClass;
        this.responseClass = builder.responseClass;
        this.defaultTimeout = builder.defaultTimeout;
        this.defaultEventMode = builder.defaultEventMode;
        // Builder has no public setter for this field; only newBuilder fills it, so a fresh
        // Builder starts without authorization.
        this.authorization = builder.authorization;
    }

    @NotNull
    public URI getUri() {
        return uri;
    }

    @NotNull
    public JettyNetTransport getTransport() {
        return transport;
    }

    /**
     * Значение заголовка Authorization для следующих команд; null - без него.
     */
    public void setAuthorization(@Nullable String authorization) {
        this.authorization = authorization;
    }

    @Nullable
    public String getAuthorization() {
        return authorization;
    }

    /**
     * Построитель с настройками этого сервиса, включая авторизацию.
     */
    @NotNull
    public Builder<Q, R> newBuilder() {
        // newBuilder().withUri(other).build() yields a service on another address that shares the
        // same transport instance and converter and copies the defaults and the current
        // authorization.
        Builder<Q, R> builder = new Builder<>(uri, transport, converter, requestClass, responseClass)
                .withDefaultTimeout(defaultTimeout)
                .withDefaultEventMode(defaultEventMode);
        // Copied at this moment: a later setAuthorization on either service leaves the other
        // unchanged.
        builder.authorization = authorization;
        return builder;
    }

    long getDefaultTimeout() {
        return defaultTimeout;
    }

    @NotNull
    EventMode getDefaultEventMode() {
        return defaultEventMode;
    }

    /**
     * Шлет команду; события приходят {@code sink} в сетевом потоке (или в вызывающем, если отправить не удалось).
     */
    void execute(@NotNull NetServiceCommand<Q, R> command, @NotNull NetListener<Q, R> sink) {
        // Taken before encoding, so the telemetry time includes encoding, the network exchange and
        // decoding; nanoTime is used because it does not jump when the wall clock changes.
        final long start = System.nanoTime();
        final byte[] body;
        try {
            // An encoding failure, including a RuntimeException from the converter, is reported on
            // the calling thread before any request exists, so the listener sees FAILED without a
            // preceding STARTED.
            body = converter.toBytes(command.getRequest());
        } catch (IOException | RuntimeException e) {
            fail(command, sink, e);
            return;
        }
        Request request = transport.newRequest(uri)
                .method(HttpMethod.POST)
                .header(COMMAND_HEADER, command.getCommand())
                .content(new BytesContentProvider(converter.getContentType(), body));
        // The volatile field is read once, so the null check and the header use the same value
        // even if it changes in between.
        String auth = authorization;
        if (auth != null) request.header(HttpHeader.AUTHORIZATION, auth);
        // For example, timeout(5000) makes Jetty abort the exchange after 5 s with a failed result
        // that ends in onError; 0 leaves only the transport's connect and idle timeouts.
        if (command.getTimeout() > 0) request.timeout(command.getTimeout(), TimeUnit.MILLISECONDS);
        // Reported on the calling thread before sending, so STARTED always comes before the events
        // from the network thread.
        sink.onState(new NetEvent<>(command), NetState.STARTED);
        request.send(new BufferingResponseListener(MAX_RESPONSE_BYTES) {
            @Override
            public void onComplete(Result result) {
                final NetResultEvent<Q, R> event;
                try {
                    // Covers refused connections, timeouts and aborts: Jetty's own failure is
                    // rethrown and becomes the error event's Throwable.
                    if (result.isFailed()) throw result.getFailure();
                    int status = result.getResponse().getStatus();
                    // Any status other than 200, for example 500, becomes an IOException such as
                    // "HTTP 500 Internal Server Error".
                    if (status != HttpStatus.OK_200)
                        throw new IOException("HTTP " + status + " " + result.getResponse().getReason());
                    String replyCommand = result.getResponse().getHeaders().get(COMMAND_HEADER);
                    // A reply without this header is not treated as a protocol reply, even when
                    // the status is 200.
                    if (replyCommand == null) throw new IOException("В ответе нет заголовка " + COMMAND_HEADER);
                    String time = result.getResponse().getHeaders().get(SERVER_TIME_HEADER);
                    // Milliseconds since the epoch; a value that is not a number throws
                    // NumberFormatException, which the catch below reports through onError.
                    Instant serverTime = time == null ? null : Instant.ofEpochMilli(Long.parseLong(time));
                    // The bytes buffered by BufferingResponseListener; an empty body gives a
                    // zero-length array, and the converter decides whether it can be decoded.
                    byte[] content = getContent();
                    R response = converter.fromBytes(content, responseClass);
                    // toMillis truncates, so 2,600,000 ns elapsed is recorded as 2 ms.
                    event = new NetResultEvent<>(command, replyCommand, response, new NetResultEvent.Telemetry(command.getCommand(),
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), body.length, content.length, serverTime));
                } catch (Throwable e) {
                    fail(command, sink, e);
                    return;
                }
                // COMPLETED always comes before onResult, both on Jetty's thread.
                sink.onState(event, NetState.COMPLETED);
                sink.onResult(event);
            }
        });
    }

    /**
     * One event object is shared by both calls, and FAILED is reported before onError.
     */
    private void fail(@NotNull NetServiceCommand<Q, R> command, @NotNull NetListener<Q, R> sink, @NotNull Throwable failure) {
        NetErrorEvent<Q, R> event = new NetErrorEvent<>(command, failure);
        sink.onState(event, NetState.FAILED);
        sink.onError(event);
    }

    public static class Builder<Q, R> {
        /**
         * Not final so that withUri can change the address of a builder obtained from newBuilder.
         */
        private URI uri;
        private final JettyNetTransport transport;
        private final DataConverter converter;
        private final Class<Q> requestClass;
        private final Class<R> responseClass;
        private long defaultTimeout;
        /**
         * Defaults of a fresh Builder: STANDARD mode, and a timeout of 0, meaning no limit.
         */
        private EventMode defaultEventMode = EventMode.STANDARD;
        private String authorization;

        public Builder(@NotNull URI uri, @NotNull JettyNetTransport transport, @NotNull DataConverter converter,
                       @NotNull Class<Q> requestClass, @NotNull Class<R> responseClass) {
            this.uri = uri;
            this.transport = transport;
            this.converter = converter;
            this.requestClass = requestClass;
            this.responseClass = responseClass;
        }

        /**
         * @param defaultTimeout мс до ответа; 0 (по умолчанию) - без ограничения
         */
        @NotNull
        public Builder<Q, R> withDefaultTimeout(long defaultTimeout) {
            this.defaultTimeout = defaultTimeout;
            return this;
        }

        @NotNull
        public Builder<Q, R> withDefaultEventMode(@NotNull EventMode defaultEventMode) {
            this.defaultEventMode = defaultEventMode;
            return this;
        }

        @NotNull
        public Builder<Q, R> withUri(@NotNull URI uri) {
            this.uri = uri;
            return this;
        }

        @NotNull
        public TypedNetService<Q, R> build() {
            // The service copies the fields, so changing the builder afterwards does not affect
            // it, and the builder can be reused to build further services.
            return new TypedNetService<>(this);
        }
    }
}
