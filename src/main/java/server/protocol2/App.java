package server.protocol2;

/**
 * Приложение, от имени которого идут запросы (передается в заголовке запроса).
 */
public enum App {
    /**
     * Sent in the header of every request once setDefHeader has been called.
     */
    CASSA
}
