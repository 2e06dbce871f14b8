package client.net2.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Слушатель одной команды.
 */
public interface NetListener<Q, R> {
    /**
     * With TypedNetService the order is STARTED, then COMPLETED or FAILED; only FAILED comes when
     * the request could not be serialized.
     */
    void onState(@NotNull NetEvent<Q, R> event, @NotNull NetState state);

    /**
     * Сервер ответил (успешно или отказом - см. ответ).
     */
    void onResult(@NotNull NetResultEvent<Q, R> result);

    /**
     * Ответа нет: соединение, таймаут, HTTP-статус или нечитаемый ответ.
     */
    void onError(@NotNull NetErrorEvent<Q, R> error);
}
