package common.svg.swing;

import java.awt.Dimension;

import org.apache.batik.swing.JSVGCanvas;

/**
 * Batik's canvas for the hall plan. The plan fits the canvas; Batik's interactors (Shift+drag pans, Ctrl+drag zooms to
 * a frame, Ctrl+Shift+right click resets) stay, and a plain click goes to the DOM listeners of the seats (in the dynamic
 * document state).
 */
public class SVGCanvas extends JSVGCanvas {
    public SVGCanvas() {
        // Default user agent. Events stay on so the seats' DOM listeners get clicks, and text in
        // the plan is not selectable.
        super(null, true, false);
    }

    /**
     * Keeps the preferred size its panel gives it: the plan fits whatever room the layout leaves, so a loaded plan's own
     * size must not widen the canvas and squeeze the legends beside it.
     */
    @Override
    public void setMySize(Dimension d) {
    }
}
