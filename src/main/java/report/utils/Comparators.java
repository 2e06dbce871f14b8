/*
 * Holds shared orderings of agents and frontends by their name values in natural order, for
 * sorting form rows; the class only carries these constants and has a private constructor.
 */
package report.utils;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

import server.protocol2.reporter.RAgent;
import server.protocol2.reporter.RFrontend;

/**
 * Порядок строк в формах.
 */
public final class Comparators {
    @NotNull
    public static final Comparator<RAgent> AGENT_BY_NAME = Comparator.comparing(RAgent::getName);
    @NotNull
    public static final Comparator<RFrontend> FRONTEND_BY_NAME = Comparator.comparing(RFrontend::getName);

    private Comparators() {
    }
}
