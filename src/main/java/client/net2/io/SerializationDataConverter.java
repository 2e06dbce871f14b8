/*
 * Turns objects into bytes and back with Java's object streams, and names the format by its MIME
 * type for the Content-Type header.
 */
package client.net2.io;

import client.net2.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Стандартная сериализация Java (работает на любой версии JVM).
 */
public class SerializationDataConverter implements DataConverter {
    @NotNull
    @Override
    public byte[] toBytes(@NotNull Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are read, which flushes its buffered data into the
        // array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    @NotNull
    @Override
    public <T> T fromBytes(@NotNull byte[] bytes, @NotNull Class<T> type) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // A missing class and an object of another type both come out as IOException, the
            // checked exception the interface declares.
            return type.cast(in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    @NotNull
    @Override
    public String getContentType() {
        return "application/x-java-serialized-object";
    }
}
