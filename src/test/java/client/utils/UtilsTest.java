package client.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UtilsTest {

    /** TCassa picks the transport, the TLS protocols and the converter by these numbers. */
    @Test
    void javaVersionIsReadFromOldAndNewVersionStrings() {
        String saved = System.getProperty("java.version");
        try {
            assertVersion("1.8.0_271", 8, 271);
            assertVersion("1.8.0_60-ea", 8, 60);
            assertVersion("17.0.15", 17, 15);
            assertVersion("25", 25, 0);
        } finally {
            System.setProperty("java.version", saved);
        }
    }

    private static void assertVersion(String version, int major, int minor) {
        System.setProperty("java.version", version);
        assertEquals(major, Utils.getJavaMajorVersion(), version);
        assertEquals(minor, Utils.getJavaMinorVersion(), version);
    }
}
