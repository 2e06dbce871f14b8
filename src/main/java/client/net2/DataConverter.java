package client.net2;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Перевод объектов протокола в байты и обратно. Одинаков для клиента и сервера.
 */
public interface DataConverter {
    @NotNull
    byte[] toBytes(@NotNull Object object) throws IOException;

    /**
     * The serialization converter reports bytes that do not decode to a T as IOException.
     */
    @NotNull
    <T> T fromBytes(@NotNull byte[] bytes, @NotNull Class<T> type) throws IOException;

    /**
     * Значение заголовка Content-Type, которым этот формат назван на запросе и ответе.
     */
    @NotNull
    String getContentType();
}
