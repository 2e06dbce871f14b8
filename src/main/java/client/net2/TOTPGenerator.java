/*
 * Computes a time-based one-time code. The time is cut into 30-second steps, the step number is
 * signed with HMAC under the given key, and four bytes of the result become an 8-digit code
 * returned as ASCII digits.
 */
package client.net2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * Одноразовый код по времени (RFC 6238): шаг 30 секунд от эпохи, 8 цифр.
 */
public final class TOTPGenerator {
    private static final long STEP_SECONDS = 30L;
    private static final int DIGITS = 8;
    private static final int MODULO = 100_000_000;

    public enum Algorithm {
        HMAC_SHA256("HmacSHA256");

        private final String macName;

        Algorithm(String macName) {
            this.macName = macName;
        }
    }

    private TOTPGenerator() {
    }

    /**
     * @return цифры кода в ASCII
     */
    @NotNull
    public static byte[] generate(@NotNull Algorithm algorithm, @NotNull byte[] key, @NotNull Instant time) {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(algorithm.macName);
            mac.init(new SecretKeySpec(key, algorithm.macName));
            // The step is written as an 8-byte big-endian counter. floorDiv puts times before the
            // epoch on the lower step, so second 59 gives step 1 and second -1 gives step -1.
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(Math.floorDiv(time.getEpochSecond(), STEP_SECONDS)).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The low four bits of the last byte pick where to read: 0x5A gives offset 10 and bytes 10
        // to 13. The top bit is masked off, so the number is never negative.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Leading zeros are added, so 1234567 becomes 01234567.
        StringBuilder code = new StringBuilder(Integer.toString(binary % MODULO));
        while (code.length() < DIGITS) {
            code.insert(0, '0');
        }
        return code.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
