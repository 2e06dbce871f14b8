/*
 * Keeps the program's current report conditions in static fields, and any setter changes them for
 * all later reports. getFilter copies them into a new Filter on each call, so a filter taken
 * earlier does not change after later setter calls. ExcelBuildManager.createForm calls getFilter
 * each time a form is built, so the conditions must be set before build. No setter checks its
 * input apart from setPeriodType.
 */
package report.reporter.managers;

import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.models.ExcelPeriod;
import report.models.Filter;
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
 * Текущие условия отчетов программы; {@link ExcelBuildManager} строит формы по {@link #getFilter()}.
 */
public final class FilterManager {
    /**
     * The two bounds are set independently and are not compared, so a start later than the end is
     * kept as is.
     */
    @Nullable private static LocalDateTime dateFrom;
    @Nullable private static LocalDateTime dateTo;
    @Nullable private static EPeriodType periodType;
    @Nullable private static ROrganizer organizer;
    @Nullable private static RCity city;
    @Nullable private static RVenue venue;
    @Nullable private static RAction action;
    @Nullable private static RActionEvent actionEvent;
    @Nullable private static RAgent agent;
    @Nullable private static RFrontend frontend;
    @Nullable private static AcquiringObj acquiring;
    @Nullable private static GatewayObj gateway;
    /**
     * Both flags stay false until their setters are called.
     */
    private static boolean fullReport;
    private static boolean allStatuses;

    private FilterManager() {
    }

    /** Фильтр из текущих условий; период есть, только когда заданы обе даты. */
    @NotNull
    public static Filter getFilter() {
        // A period is made only when both dates are set. Setting just dateFrom yields no period,
        // so the header gets no Период line and Form5 counts refunds without a time limit.
        ExcelPeriod period = dateFrom != null && dateTo != null ? new ExcelPeriod(dateFrom, dateTo) : null;
        return new Filter(period, periodType, organizer, city, venue, action, actionEvent, agent, frontend,
                acquiring, gateway, fullReport, allStatuses);
    }

    /**
     * Passing null clears the bound, which removes the period from the next filter.
     */
    public static void setDateFrom(@Nullable LocalDateTime dateFrom) {
        FilterManager.dateFrom = dateFrom;
    }

    public static void setDateTo(@Nullable LocalDateTime dateTo) {
        FilterManager.dateTo = dateTo;
    }

    /**
     * @param periodType имя константы {@link EPeriodType}
     * @throws IllegalArgumentException если такой нет
     */
    public static void setPeriodType(@NotNull String periodType) {
        // valueOf needs the exact constant name: "SALES" sets the type, while "sales" throws and
        // the previous value stays.
        FilterManager.periodType = EPeriodType.valueOf(periodType);
    }

    public static void setOrganizer(@Nullable ROrganizer organizer) {
        FilterManager.organizer = organizer;
    }

    public static void setCity(@Nullable RCity city) {
        FilterManager.city = city;
    }

    public static void setVenue(@Nullable RVenue venue) {
        FilterManager.venue = venue;
    }

    public static void setAction(@Nullable RAction action) {
        FilterManager.action = action;
    }

    public static void setActionEvent(@Nullable RActionEvent actionEvent) {
        FilterManager.actionEvent = actionEvent;
    }

    public static void setAgent(@Nullable RAgent agent) {
        FilterManager.agent = agent;
    }

    public static void setFrontend(@Nullable RFrontend frontend) {
        FilterManager.frontend = frontend;
    }

    public static void setAcquiring(@Nullable AcquiringObj acquiring) {
        FilterManager.acquiring = acquiring;
    }

    public static void setGateway(@Nullable GatewayObj gateway) {
        FilterManager.gateway = gateway;
    }

    public static void setFullReport(boolean fullReport) {
        FilterManager.fullReport = fullReport;
    }

    public static void setAllStatuses(boolean allStatuses) {
        FilterManager.allStatuses = allStatuses;
    }
}
