package common.svg2;

import common.svg.SVGPlanException;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

/**
 * The seat state colours of a plan, read from the elements of {@code g#Legend} that carry {@code sbt:legend}
 * (my, reserved, sold, none) and a {@code fill} colour.
 */
public class SVGLegend {
    /**
     * Attributes match by this namespace URI, so a plan may use any prefix bound to it.
     */
    private static final String SBT_NS = "http://www.w3.org/2015/sbt/1.0";

    @NotNull private final Item myColor;
    @NotNull private final Item reservedColor;
    @NotNull private final Item soldColor;
    @NotNull private final Item noneColor;

    /**
     * @throws SVGPlanException when the legend group or one of its four colours is missing or a colour is not #RRGGBB
     */
    public SVGLegend(@NotNull SVGDocument document) throws SVGPlanException {
        // Takes every descendant of the Legend group at any depth, not only direct children. A
        // missing group already throws in getElementById.
        NodeList items = SVGParser.getElementById(document, "g", "Legend").getElementsByTagName("*");
        myColor = find(items, "my");
        reservedColor = find(items, "reserved");
        soldColor = find(items, "sold");
        noneColor = find(items, "none");
    }

    @NotNull
    private static Item find(@NotNull NodeList items, @NotNull String name) throws SVGPlanException {
        // The first element carrying the wanted sbt:legend wins, and later duplicates are ignored.
        for (int i = 0; i < items.getLength(); i++) {
            // The cast holds because the list came from getElementsByTagName("*"), which returns
            // only elements.
            Element element = (Element) items.item(i);
            if (name.equals(element.getAttributeNS(SBT_NS, "legend"))) {
                String fill = element.getAttribute("fill");
                try {
                    // Color.decode reads the value as an integer, so "#FF8000" gives red 255,
                    // green 128, blue 0, fully opaque. An absent or empty fill throws.
                    return new Item(Color.decode(fill));
                } catch (NumberFormatException e) {
                    throw new SVGPlanException("sbt:legend=\"" + name + "\" fill format", e);
                }
            }
        }
        throw new SVGPlanException("в легенде схемы отсутствует sbt:legend=\"" + name + "\"");
    }

    @NotNull
    public Item getMyColor() {
        return myColor;
    }

    @NotNull
    public Item getReservedColor() {
        return reservedColor;
    }

    @NotNull
    public Item getSoldColor() {
        return soldColor;
    }

    @NotNull
    public Item getNoneColor() {
        return noneColor;
    }

    /**
     * One legend entry.
     */
    public static class Item {
        @NotNull private final Color color;

        Item(@NotNull Color color) {
            this.color = color;
        }

        @NotNull
        public Color getColor() {
            return color;
        }
    }
}
