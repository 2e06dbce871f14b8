/*
 * Checks the HMAC-SHA256 mode of TOTPGenerator against published eight-digit reference codes for a
 * fixed 32-byte ASCII key at three instants.
 */
package client.net2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class TOTPGeneratorTest {
    /** RFC 6238, appendix B, SHA-256 vectors. */
    @Test
    void rfc6238Sha256Codes() {
        byte[] key = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        assertEquals("46119246", code(key, 59L));
        assertEquals("91819424", code(key, 1234567890L));
        assertEquals("77737706", code(key, 20000000000L));
    }

    private static String code(byte[] key, long epochSecond) {
        // generate returns the code as ASCII digit bytes, which are turned back into text for
        // comparison.
        return new String(TOTPGenerator.generate(TOTPGenerator.Algorithm.HMAC_SHA256, key, Instant.ofEpochSecond(epochSecond)),
                StandardCharsets.US_ASCII);
    }
}
