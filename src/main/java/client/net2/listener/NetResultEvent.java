/*
 * Event handed to onResult once a reply has been read and converted: it carries the source
 * command, the command name the server sent back, the converted response and a Telemetry record.
 * Telemetry holds the sent command's name, the elapsed milliseconds, the request and reply body
 * sizes in bytes and the optional server time. Only the server time has a getter; the rest is
 * exposed through toString for logging.
 */
package client.net2.listener;

import client.net2.NetCommand;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ответ сервера на команду.
 */
public class NetResultEvent<Q, R> extends NetEvent<Q, R> {
    /**
     * Taken from the reply's X-Command header rather than from the sent command; TypedNetService
     * does not compare the two names.
     */
    private final String command;
    private final R response;
    private final Telemetry telemetry;

    public NetResultEvent(@NotNull NetCommand<Q, R> source, @NotNull String command, @NotNull R response, @NotNull Telemetry telemetry) {
        super(source);
        this.command = command;
        this.response = response;
        this.telemetry = telemetry;
    }

    /**
     * Имя команды, как его назвал сервер в ответе.
     */
    @NotNull
    public String getCommand() {
        return command;
    }

    @NotNull
    public R getResponse() {
        return response;
    }

    @NotNull
    public Telemetry getTelemetry() {
        return telemetry;
    }

    /**
     * Замеры обмена.
     */
    public static class Telemetry {
        private final String command;
        private final long millis;
        /**
         * Body lengths in bytes as TypedNetService measures them: the encoded request and the
         * buffered reply, with headers not counted.
         */
        private final int sent;
        private final int received;
        private final Instant serverTime;

        public Telemetry(@NotNull String command, long millis, int sent, int received, @Nullable Instant serverTime) {
            this.command = command;
            this.millis = millis;
            this.sent = sent;
            this.received = received;
            this.serverTime = serverTime;
        }

        /**
         * Время сервера из ответа; null, если сервер его не прислал.
         */
        @Nullable
        public Instant getServerTime() {
            return serverTime;
        }

        @Override
        public String toString() {
            // For example "AUTH: 120 мс, отправлено 300 б, получено 512 б, время сервера null"
            // when the reply carried no server time.
            return command + ": " + millis + " мс, отправлено " + sent + " б, получено " + received + " б, время сервера " + serverTime;
        }
    }
}
