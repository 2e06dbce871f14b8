package server.protocol2.cassa;

import java.io.Serializable;

/**
 * Открытая рабочая смена кассира; её id сессии кассы идёт первым в запросах смены.
 */
public class CassaCashierWorkShift implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long cassaSessionId;

    public CassaCashierWorkShift(long cassaSessionId) {
        this.cassaSessionId = cassaSessionId;
    }

    public long getCassaSessionId() {
        return cassaSessionId;
    }
}
