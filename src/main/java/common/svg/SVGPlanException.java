package common.svg;

/**
 * The hall plan does not follow the plan format (see {@link common.svg2.SVGParser}).
 */
public class SVGPlanException extends Exception {
    public SVGPlanException(String message) {
        super(message);
    }

    /**
     * Keeps the DOM or number format error that made the plan unreadable.
     */
    public SVGPlanException(String message, Throwable cause) {
        super(message, cause);
    }
}
