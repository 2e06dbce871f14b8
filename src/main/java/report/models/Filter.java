/*
 * Holds one immutable set of report conditions: a period, a period type, nine selectable reference
 * objects and two flags. FilterManager.getFilter builds it from its current static values.
 * AFormFilter.fillHeader reads each getter and writes one header line per non-null condition,
 * while both flags are always written as да or нет. A form may then drop lines; Form5 keeps only
 * the period and period type.
 */
package report.models;

import org.jetbrains.annotations.Nullable;

import report.reporter.enums.EPeriodType;

import server.protocol2.common.AcquiringObj;
import server.protocol2.common.GatewayObj;
import server.protocol2.reporter.RAction;
import server.protocol2.reporter.RActionEvent;
import server.protocol2.reporter.RAgent;
import server.protocol2.reporter.RCity;
import server.protocol2.reporter.RFrontend;
import server.protocol2.reporter.ROrganizer;
import server.protocol2.reporter.RVenue;

/**
 * Условия, по которым выбраны заказы отчета; форма показывает их в шапке. Незаданные условия — null.
 */
public final class Filter {
    /**
     * Null when either date was missing in FilterManager; Form5 then treats every refunded ticket
     * as a refund, regardless of refund time.
     */
    @Nullable private final ExcelPeriod period;
    @Nullable private final EPeriodType periodType;
    @Nullable private final ROrganizer organizer;
    @Nullable private final RCity city;
    @Nullable private final RVenue venue;
    @Nullable private final RAction action;
    @Nullable private final RActionEvent actionEvent;
    @Nullable private final RAgent agent;
    @Nullable private final RFrontend frontend;
    @Nullable private final AcquiringObj acquiring;
    @Nullable private final GatewayObj gateway;
    /**
     * Primitive flags have no unset state, so false is written to the header as нет rather than
     * left out.
     */
    private final boolean fullReport;
    private final boolean allStatuses;

    /**
     * Stores every argument as passed, with no checks. Null means the condition is not set, and
     * the period is either a complete pair of bounds or null.
     */
    public Filter(@Nullable ExcelPeriod period, @Nullable EPeriodType periodType, @Nullable ROrganizer organizer,
                  @Nullable RCity city, @Nullable RVenue venue, @Nullable RAction action, @Nullable RActionEvent actionEvent,
                  @Nullable RAgent agent, @Nullable RFrontend frontend, @Nullable AcquiringObj acquiring,
                  @Nullable GatewayObj gateway, boolean fullReport, boolean allStatuses) {
        this.period = period;
        this.periodType = periodType;
        this.organizer = organizer;
        this.city = city;
        this.venue = venue;
        this.action = action;
        this.actionEvent = actionEvent;
        this.agent = agent;
        this.frontend = frontend;
        this.acquiring = acquiring;
        this.gateway = gateway;
        this.fullReport = fullReport;
        this.allStatuses = allStatuses;
    }

    @Nullable
    public ExcelPeriod getPeriod() {
        return period;
    }

    @Nullable
    public EPeriodType getPeriodType() {
        return periodType;
    }

    @Nullable
    public ROrganizer getOrganizer() {
        return organizer;
    }

    @Nullable
    public RCity getCity() {
        return city;
    }

    @Nullable
    public RVenue getVenue() {
        return venue;
    }

    @Nullable
    public RAction getAction() {
        return action;
    }

    @Nullable
    public RActionEvent getActionEvent() {
        return actionEvent;
    }

    @Nullable
    public RAgent getAgent() {
        return agent;
    }

    @Nullable
    public RFrontend getFrontend() {
        return frontend;
    }

    @Nullable
    public AcquiringObj getAcquiring() {
        return acquiring;
    }

    @Nullable
    public GatewayObj getGateway() {
        return gateway;
    }

    public boolean isFullReport() {
        return fullReport;
    }

    public boolean isAllStatuses() {
        return allStatuses;
    }
}
