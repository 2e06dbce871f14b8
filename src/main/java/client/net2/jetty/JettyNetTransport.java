package client.net2.jetty;

import java.net.URI;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jetbrains.annotations.NotNull;

/**
 * HTTP-транспорт на Jetty HttpClient: один клиент на все команды и загрузки (планы залов, картинки).
 * Тела ответов не распаковываются: кто просит gzip, распаковывает сам.
 */
public class JettyNetTransport {
    /**
     * One client serves every service built on this transport; call start before the first
     * request.
     */
    private final HttpClient client = new HttpClient(new SslContextFactory.Client());

    public JettyNetTransport() {
        // With no decoders, gzip or deflate bodies reach the converter exactly as the server sent
        // them.
        client.getContentDecoderFactories().clear();
    }

    /**
     * @param connectTimeout таймаут установки соединения, мс
     */
    public JettyNetTransport(long connectTimeout) {
        // Calls the no-argument constructor first, so the decoders are cleared here too.
        this();
        client.setConnectTimeout(connectTimeout);
    }

    public void setIdleTimeout(long idleTimeout) {
        client.setIdleTimeout(idleTimeout);
    }

    public void start() throws Exception {
        client.start();
    }

    /**
     * Останавливает клиент; ошибку остановки только печатает.
     */
    public void tryStop() {
        try {
            // A stop failure is printed, not thrown, so shutdown code keeps going.
            client.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NotNull
    public Request newRequest(@NotNull String url) {
        return client.newRequest(url);
    }

    @NotNull
    public Request newRequest(@NotNull URI uri) {
        return client.newRequest(uri);
    }
}
