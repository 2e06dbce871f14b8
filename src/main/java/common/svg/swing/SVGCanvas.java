package common.svg.swing;

import java.awt.Dimension;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;

import org.apache.batik.swing.JSVGCanvas;

/**
 * Batik's canvas for the hall plan. The plan fits the canvas; the mouse wheel zooms around the cursor, Batik's interactors
 * (Shift+drag pans, Ctrl+drag zooms to a frame, Ctrl+Shift+right click resets) stay, and a plain click goes to the DOM
 * listeners of the seats (in the dynamic document state).
 */
public class SVGCanvas extends JSVGCanvas {
    private static final double ZOOM_STEP = 1.2;

    public SVGCanvas() {
        super(null, true, false);
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                AffineTransform rendering = getRenderingTransform();
                if (rendering == null || e.getWheelRotation() == 0)
                    return;
                double scale = Math.pow(ZOOM_STEP, -e.getWheelRotation());
                AffineTransform zoom = AffineTransform.getTranslateInstance(e.getX(), e.getY());
                zoom.scale(scale, scale);
                zoom.translate(-e.getX(), -e.getY());
                zoom.concatenate(rendering);
                setRenderingTransform(zoom);
            }
        });
    }

    /**
     * Keeps the preferred size its panel gives it: the plan fits whatever room the layout leaves, so a loaded plan's own
     * size must not widen the canvas and squeeze the legends beside it.
     */
    @Override
    public void setMySize(Dimension d) {
    }
}
