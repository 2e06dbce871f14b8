/*
 * Downloads a placement SVG on whatever thread runs it and hands the bytes or the failure to the
 * listener on the Swing event thread. run builds the URL from the event's placement URL,
 * optionally adding a kdp parameter. get fetches it through the shared Jetty transport, asks for
 * gzip and unpacks the body when the server says it is gzipped.
 */
package client.cassa.net;

import client.cassa.Env;
import client.cassa.listeners.GetSvgListener;
import client.net2.jetty.JettyNetTransport;

import common.svg.SVGTranscoder;

import javax.swing.SwingUtilities;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.FutureResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaActionEventActual;

/**
 * Асинхронное получение svg
 */
public class HttpSvgRunnable implements Runnable {
    private final @NotNull CassaActionEventActual eventActual;
    private final @NotNull GetSvgListener listener;
    private final @Nullable Integer kdp;

    public HttpSvgRunnable(
            final @NotNull CassaActionEventActual eventActual
            , final @Nullable Integer kdp
            , final @NotNull GetSvgListener getSvgListener
    ) {
        this.eventActual = eventActual;
        this.listener = getSvgListener;
        this.kdp = kdp;
    }

    @Override
    public void run() {
        // The parameter is appended with "&", so the placement URL must already carry a query
        // string; kdp 7 adds "&kdp=7", null adds nothing.
        String svgFileUrl = eventActual.getPlacementUrl() + (kdp == null ? "" : "&kdp=" + kdp);

        final byte[] svgData;
        try {
            svgData = get(svgFileUrl);
        } catch (Exception e) {
            // Any failure, including a non-200 status, reaches the listener on the event thread
            // and onGetSvg is then not called.
            SwingUtilities.invokeLater(() -> listener.onGetSvgFailed(e));
            return;
        }

        SwingUtilities.invokeLater(() -> listener.onGetSvg(svgData));
    }

    private static @NotNull byte[] get(final @NotNull String url) throws Exception {
        final JettyNetTransport transport = (JettyNetTransport) Env.net.getService().getTransport();
        Request req = transport.newRequest(url).header(HttpHeader.ACCEPT_ENCODING, "gzip");
        // A body larger than this limit makes the later get fail instead of returning a truncated
        // body.
        FutureResponseListener listener = new FutureResponseListener(req, 5 * 1024 * 1024); //буфер ответа до 5МБ
        req.send(listener);

        // Blocks this thread with no timeout until the whole response has arrived.
        ContentResponse responce = listener.get();

        if (responce.getStatus() != HttpStatus.OK_200) {
            throw new Exception(responce.getReason() + " responseCode=" + responce.getStatus());
        }

        byte[] content = responce.getContent();
        String encoding = responce.getHeaders().get(HttpHeader.CONTENT_ENCODING);
        // Only an exact "gzip" Content-Encoding is unpacked; any other value or no header returns
        // the body as received.
        if ("gzip".equals(encoding)) {
            return SVGTranscoder.fromGzip(content);
        } else {
            return content;
        }
    }
}
