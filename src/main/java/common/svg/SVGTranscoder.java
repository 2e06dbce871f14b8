package common.svg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Conversions of SVG data as it travels.
 */
public class SVGTranscoder {
    private SVGTranscoder() {
    }

    /**
     * Unpacks a gzip-compressed plan (the server's Content-Encoding: gzip).
     */
    @NotNull
    public static byte[] fromGzip(@NotNull byte[] gzipData) throws IOException {
        // The whole plan is read into memory. Bad or truncated gzip data ends as an IOException,
        // and the stream is closed either way.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipData))) {
            return IOUtils.toByteArray(in);
        }
    }
}
