/*
 * Downloads a file by URL into a temporary file deleted on JVM exit and reports it to a
 * GetFileListener, on the Swing event thread by default or directly on the thread running it. A
 * static LoadingCache shared by all instances maps each URL to its file, so later runs for the
 * same URL reuse the first successful download without a request. Failed loads are not cached, so
 * the next run for that URL tries again.
 */
package client.cassa.net;

import client.cassa.Env;
import client.cassa.listeners.GetFileListener;
import client.net2.jetty.JettyNetTransport;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Загружает фото по HTTP GET в <code>listener</code>.
 * <p>
 * Результат запроса кэшируется.
 *
 * @see GetFileListener
 */
public class ImageLoadRunnable implements Runnable {
    private final static String prefix = "cassa";
    /**
     * Built with no size limit or expiry, so each downloaded file stays cached for the life of the
     * class.
     */
    private final static LoadingCache<String, File> cache;

    private final @NotNull String url;
    private final @NotNull GetFileListener listener;
    private final boolean invokeLater;

    static {
        final CacheLoader<String, File> loader = new CacheLoader<String, File>() {
            @Override
            public @NotNull File load(@NotNull String url) throws Exception {
                return get(url);
            }
        };

        cache = CacheBuilder.newBuilder().build(loader);
    }


    public ImageLoadRunnable(@NotNull String url, @NotNull GetFileListener listener) {
        this(url, listener, true);

    }

    /**
     * With invokeLater false the listener runs on the thread calling run, before run returns.
     */
    public ImageLoadRunnable(@NotNull String url, @NotNull GetFileListener listener, boolean invokeLater) {
        this.url = url;
        this.listener = listener;
        this.invokeLater = invokeLater;
    }

    @Override
    public void run() {
        try {
            // Concurrent runs for the same URL wait for the one load in progress instead of
            // downloading twice.
            File file = cache.get(url);
            success(file);
        } catch (ExecutionException | UncheckedExecutionException e) {
            // Loader exceptions arrive wrapped in ExecutionException (unchecked ones in
            // UncheckedExecutionException); the cause is unwrapped so the listener sees the
            // original error.
            fail(e.getCause());
        }
    }

    private static @NotNull File get(final @NotNull String url) throws Exception {
        final JettyNetTransport transport = (JettyNetTransport) Env.net.getService().getTransport();

        // Blocking send; unlike the SVG download, no gzip encoding is requested here.
        ContentResponse rsp = transport.newRequest(url).send();

        if (rsp.getStatus() != HttpStatus.OK_200) {
            throw new Exception(rsp.getReason() + " responseCode=" + rsp.getStatus());
        }

        byte[] content = rsp.getContent();
        // Temporary file with the "cassa" prefix and the default suffix, since the suffix is null.
        File o = File.createTempFile(prefix, null /*ext*/);
        o.deleteOnExit();
        Files.write(o.toPath(), content);
        return o;
    }

    private void success(@NotNull File file) {
        if (invokeLater) {
            SwingUtilities.invokeLater(() -> listener.onGetFile(file));
        } else {
            listener.onGetFile(file);
        }
    }

    private void fail(@NotNull Throwable thr) {
        if (invokeLater) {
            SwingUtilities.invokeLater(() -> listener.onGetFileFailed(thr));
        } else {
            listener.onGetFileFailed(thr);
        }
    }
}
