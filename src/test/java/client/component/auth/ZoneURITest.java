/*
 * Checks that a zone built with several addresses serves them in turn. get returns the current
 * address, hasNext tells whether a reserve remains, setNext advances and returns the new one, and
 * advancing past the last throws NoSuchElementException. Each zone keeps its own position.
 */
package client.component.auth;

import java.net.URI;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZoneURITest {

    @Test
    void switchesToReserveAddressesInTurnAndRunsOut() throws Exception {
        // Splitting on the bar leaves a trailing space on the first address and a leading one on
        // the second; the assertions show the builder still yields clean URIs.
        ZoneURI zoneURI = new ZoneURI.Builder()
                .addUris(AuthZone.REAL, "http://main:8480/ | http://reserve:8480/".split("\\|"))
                .addUris(AuthZone.TEST, "http://test:8480/")
                .build();
        assertEquals(URI.create("http://main:8480/"), zoneURI.get(AuthZone.REAL));
        assertTrue(zoneURI.hasNext(AuthZone.REAL));
        assertEquals(URI.create("http://reserve:8480/"), zoneURI.setNext(AuthZone.REAL));
        assertEquals(URI.create("http://reserve:8480/"), zoneURI.get(AuthZone.REAL));
        assertFalse(zoneURI.hasNext(AuthZone.REAL));
        assertThrows(NoSuchElementException.class, () -> zoneURI.setNext(AuthZone.REAL));
        // the other zone keeps its own address
        assertFalse(zoneURI.hasNext(AuthZone.TEST));
        assertEquals(URI.create("http://test:8480/"), zoneURI.get(AuthZone.TEST));
    }
}
