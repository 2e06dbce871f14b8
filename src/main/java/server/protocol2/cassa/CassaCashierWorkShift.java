package server.protocol2.cassa;

import java.io.Serializable;
import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Рабочая смена кассира; её id сессии кассы идёт первым в запросах смены.
 * Начало и конец смены задают период отчета по смене (форма 5).
 */
public class CassaCashierWorkShift implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long cassaSessionId;
    @NotNull
    private final Instant startDate;
    @Nullable
    private final Instant endDate;

    public CassaCashierWorkShift(long cassaSessionId, @NotNull Instant startDate, @Nullable Instant endDate) {
        this.cassaSessionId = cassaSessionId;
        this.startDate = startDate;
        // endDate is not checked against startDate; the shift report period runs between them as
        // given.
        this.endDate = endDate;
    }

    public long getCassaSessionId() {
        return cassaSessionId;
    }

    @NotNull
    public Instant getStartDate() {
        return startDate;
    }

    /** Конец смены; null, пока смена открыта. */
    @Nullable
    public Instant getEndDate() {
        return endDate;
    }
}
