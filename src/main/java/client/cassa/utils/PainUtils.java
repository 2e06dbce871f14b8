/*
 * Draws a small status circle into a component's graphics. It paints a black 14-pixel disk at
 * offset 3,3, then a 12-pixel disk of the given colour inset by one pixel, which leaves a
 * one-pixel black outline.
 */
package client.cassa.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

public class PainUtils {
    private static final int DIAMETER = 14;
    private static final int X = 3;
    private static final int Y = 3;

    private PainUtils() {
    }

    public static void paintCircle(Graphics g, Color color) {
        Graphics2D graphics2D = (Graphics2D) g;
        Ellipse2D.Double boundCircle = new Ellipse2D.Double(X, Y, DIAMETER, DIAMETER);
        Ellipse2D.Double fillCircle = new Ellipse2D.Double(X + 1, Y + 1, DIAMETER - 2, DIAMETER - 2);
        graphics2D.setColor(Color.BLACK);
        graphics2D.fill(boundCircle);
        graphics2D.setColor(color);
        graphics2D.fill(fillCircle);
    }

}
