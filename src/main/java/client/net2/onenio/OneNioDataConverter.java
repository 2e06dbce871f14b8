package client.net2.onenio;

import client.net2.DataConverter;

import java.io.IOException;

import one.nio.serial.Serializer;

import org.jetbrains.annotations.NotNull;

/**
 * Сериализация one-nio. Описания классов идут вместе с данными, так что стороны не обмениваются ими отдельно.
 * До первого вызова нужен {@code server.protocol2.onenio.OneNioSerializer.init}.
 */
public class OneNioDataConverter implements DataConverter {
    @NotNull
    @Override
    public byte[] toBytes(@NotNull Object object) throws IOException {
        return Serializer.persist(object);
    }

    @NotNull
    @Override
    public <T> T fromBytes(@NotNull byte[] bytes, @NotNull Class<T> type) throws IOException {
        try {
            return type.cast(Serializer.deserialize(bytes));
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapping keeps an unknown class or a reply of another type on the IOException path,
            // so it reaches onError.
            throw new IOException(e);
        }
    }

    @NotNull
    @Override
    public String getContentType() {
        // Sent as the Content-Type; the server answers in the same format.
        return "application/x-one-nio";
    }
}
