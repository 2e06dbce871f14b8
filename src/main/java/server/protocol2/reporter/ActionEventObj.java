/*
 * Immutable, serializable snapshot of one session of a show, used in reports. It holds display
 * strings for the city, venue and show, plus the show kind, start time, gateway, and the legal
 * owner with its INN. Only names are kept for city and venue, not their ids, so the object carries
 * what a report prints. Every value is set once in the constructor and returned unchanged by its
 * getter.
 */
package server.protocol2.reporter;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;

import server.protocol2.common.GatewayObj;
import server.protocol2.common.KindObj;

/**
 * Сеанс билета для отчетов: представление, место проведения, поставщик (ВБС) и правообладатель.
 */
public class ActionEventObj implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotNull private final String cityName;
    @NotNull private final String venueName;
    @NotNull private final String actionName;
    /**
     * KindObj compares by id, as does the gateway below, so grouping report rows by these fields
     * merges entries that share an id even when the names differ.
     */
    @NotNull private final KindObj actionKind;
    /** Время начала сеанса в часовом поясе места проведения. */
    @NotNull private final LocalDateTime showTime;
    @NotNull private final GatewayObj gateway;
    @NotNull private final String actionLegalOwner;
    @NotNull private final String actionLegalOwnerInn;

    public ActionEventObj(@NotNull String cityName, @NotNull String venueName, @NotNull String actionName, @NotNull KindObj actionKind,
                          @NotNull LocalDateTime showTime, @NotNull GatewayObj gateway,
                          @NotNull String actionLegalOwner, @NotNull String actionLegalOwnerInn) {
        this.cityName = cityName;
        this.venueName = venueName;
        this.actionName = actionName;
        this.actionKind = actionKind;
        this.showTime = showTime;
        this.gateway = gateway;
        this.actionLegalOwner = actionLegalOwner;
        this.actionLegalOwnerInn = actionLegalOwnerInn;
    }

    @NotNull
    public String getCityName() {
        return cityName;
    }

    @NotNull
    public String getVenueName() {
        return venueName;
    }

    @NotNull
    public String getActionName() {
        return actionName;
    }

    @NotNull
    public KindObj getActionKind() {
        return actionKind;
    }

    /**
     * LocalDateTime carries no zone, so comparing or sorting sessions from venues in different
     * time zones compares wall-clock values, not instants.
     */
    @NotNull
    public LocalDateTime getShowTime() {
        return showTime;
    }

    @NotNull
    public GatewayObj getGateway() {
        return gateway;
    }

    @NotNull
    public String getActionLegalOwner() {
        return actionLegalOwner;
    }

    /**
     * Returned exactly as stored; no format or length is checked here.
     */
    @NotNull
    public String getActionLegalOwnerInn() {
        return actionLegalOwnerInn;
    }
}
