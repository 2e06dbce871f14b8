package client.net2.listener;

/**
 * Состояние команды, о котором сообщает {@code onState}.
 */
public enum NetState {
    /** Команда отправлена, ждем ответ. */
    STARTED,
    /** Ответ получен и разобран, следом будет onResult. */
    COMPLETED,
    /** Сетевая ошибка, следом будет onError. */
    FAILED
}
