package client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only configuration: properties read once from a stream (UTF-8), which is closed afterwards.
 */
public final class ConfigurationRO {
    @NotNull
    private final Properties properties = new Properties();

    public ConfigurationRO(@NotNull InputStream in) throws IOException {
        // Properties.load(InputStream) would read ISO-8859-1, so a UTF-8 reader keeps Cyrillic
        // values intact. The stream is closed even when load fails.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
    }

    /**
     * @return the value of the property, or null when there is none
     */
    @Nullable
    public String getProperty(@NotNull String key) {
        // A key listed twice keeps its last value.
        return properties.getProperty(key);
    }
}
