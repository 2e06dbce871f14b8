package server.protocol2.onenio;

import java.io.IOException;
import java.util.Currency;
import java.util.Locale;

import one.nio.serial.CalcSizeStream;
import one.nio.serial.DataStream;
import one.nio.serial.JsonReader;
import one.nio.serial.Repository;
import one.nio.serial.Serializer;

import org.jetbrains.annotations.NotNull;

import server.protocol2.App;
import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.UserType;

/**
 * Настройка сериализации one-nio для протокола. Вызывается один раз до первого запроса, на клиенте и на сервере.
 * <p>
 * Сериализаторы, которые one-nio строит сам, не вызывают {@code writeObject} с {@code putFields} и {@code readResolve}:
 * {@link Locale} из заголовка запроса не пишется, а {@link Currency} читается вторым экземпляром той же валюты
 * (валюты сравниваются по ссылке). Для них здесь заданы свои сериализаторы - по коду.
 */
public final class OneNioSerializer {
    private OneNioSerializer() {
    }

    /**
     * @param preload сразу построить сериализаторы классов запроса и ответа, чтобы не тратить на это время первого запроса
     */
    public static void init(boolean preload) {
        // Register before the first request, so one-nio never uses a generated serializer for
        // Locale or Currency.
        Repository.provideSerializer(new LocaleSerializer());
        Repository.provideSerializer(new CurrencySerializer());
        if (preload) {
            // Preloading builds these serializers now; without it they are built on the first
            // request that needs them.
            Repository.preload(Request.class, Request.Header.class, Response.class, App.class, UserType.class);
        }
    }

    /**
     * Значение пишется строкой. Экземпляры на читающей стороне создает one-nio без конструктора, поэтому
     * у наследников нет своих полей.
     */
    private abstract static class TextSerializer<T> extends Serializer<T> {
        TextSerializer(@NotNull Class<T> cls) {
            super(cls);
            // The uid is set in the constructor, before init hands the instance to
            // provideSerializer.
            generateUid();
        }

        abstract String toText(T value);

        abstract T fromText(String text);

        /**
         * Must count exactly the bytes write produces, so both go through the same toText.
         */
        @Override
        public void calcSize(T value, CalcSizeStream css) {
            css.writeUTF(toText(value));
        }

        @Override
        public void write(T value, DataStream out) throws IOException {
            out.writeUTF(toText(value));
        }

        @Override
        public T read(DataStream in) throws IOException {
            // Registered right after reading, so later references to this object in the same
            // stream resolve to this instance.
            T value = fromText(in.readUTF());
            in.register(value);
            return value;
        }

        @Override
        public void skip(DataStream in) throws IOException {
            // Consumes the string without building a value, keeping the stream position in step
            // with write.
            in.readUTF();
        }

        @Override
        public void toJson(T value, StringBuilder builder) {
            // Language tags and currency codes contain only letters, digits and hyphens, so the
            // text needs no JSON escaping.
            builder.append('"').append(toText(value)).append('"');
        }

        @Override
        public T fromJson(JsonReader in) throws IOException {
            return fromText(in.readString());
        }
    }

    private static final class LocaleSerializer extends TextSerializer<Locale> {
        LocaleSerializer() {
            super(Locale.class);
        }

        @Override
        String toText(Locale value) {
            // Round-trips through a BCP 47 tag, e.g. Russian in Russia becomes "ru-RU"; the root
            // locale becomes "und".
            return value.toLanguageTag();
        }

        @Override
        Locale fromText(String text) {
            // forLanguageTag does not throw on an ill-formed tag; it keeps only the well-formed
            // part.
            return Locale.forLanguageTag(text);
        }
    }

    private static final class CurrencySerializer extends TextSerializer<Currency> {
        CurrencySerializer() {
            super(Currency.class);
        }

        @Override
        String toText(Currency value) {
            // Three-letter ISO 4217 code, e.g. "RUB".
            return value.getCurrencyCode();
        }

        @Override
        Currency fromText(String text) {
            // getInstance returns the one shared instance per code, so read values compare equal
            // by reference; an unknown code throws IllegalArgumentException.
            return Currency.getInstance(text);
        }
    }
}
