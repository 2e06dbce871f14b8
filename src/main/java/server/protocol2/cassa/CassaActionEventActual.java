package server.protocol2.cassa;

import java.time.LocalDateTime;
import java.util.Currency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Актуальное (продаваемое) событие со ссылкой на схему зала.
 */
public class CassaActionEventActual extends CassaActionEvent {
    private static final long serialVersionUID = 1L;

    /** URL схемы зала в SVG; null - событие без размещения. */
    @Nullable private final String placementUrl;
    /** Схема с местами и безместовыми категориями одновременно. */
    private final boolean combinedPlan;

    public CassaActionEventActual(long id, @NotNull LocalDateTime showTime, @NotNull CassaVenue venue, @NotNull Currency currency,
                                  boolean fanIdRequired, boolean fullNameRequired, boolean phoneRequired,
                                  @Nullable String placementUrl, boolean combinedPlan) {
        // placementUrl and combinedPlan take no part in equality, because the inherited equals and
        // hashCode compare id only.
        super(id, showTime, venue, currency, fanIdRequired, fullNameRequired, phoneRequired);
        this.placementUrl = placementUrl;
        this.combinedPlan = combinedPlan;
    }

    @Nullable
    public String getPlacementUrl() {
        return placementUrl;
    }

    public boolean isCombinedPlan() {
        return combinedPlan;
    }
}
