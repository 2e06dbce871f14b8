/**
 * Сетевой слой кассы: команды к серверу поверх HTTP.
 * <p>
 * Протокол (по нему же работает сервер-заглушка из stubs/):
 * <ul>
 * <li>команда - один HTTP POST на URI сервиса; заголовок {@code X-Command} - имя команды (AUTH, GET_INIT_DATA...),
 * {@code Authorization} - значение, заданное {@code TypedNetService.setAuthorization} (после AUTH "Bearer &lt;token&gt;"),
 * {@code Content-Type} - формат конвертера ({@link client.net2.DataConverter#getContentType()}:
 * {@code application/x-java-serialized-object} или {@code application/x-one-nio}); тело - байты {@code server.protocol2.Request};</li>
 * <li>сервер отвечает статусом 200 в том же формате: тело - байты {@code server.protocol2.Response} (отказы по делу -
 * {@code Response.failure}), тот же {@code Content-Type}, {@code X-Command} с именем команды
 * ({@code NetResultEvent.getCommand()}), {@code X-Server-Time} - время сервера в миллисекундах от эпохи
 * ({@code getTelemetry().getServerTime()});</li>
 * <li>другой статус, нечитаемое тело, ответ без {@code X-Command}, отказ в соединении или таймаут - сетевая ошибка ({@code onError}).</li>
 * </ul>
 */
package client.net2;
