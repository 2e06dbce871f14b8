package common.svg2;

import common.svg.SVGPlanException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the parts of a hall plan. The plan format (namespace {@code http://www.w3.org/2015/sbt/1.0}, prefix {@code sbt}):
 * <ul>
 * <li>{@code svg > metadata > sbt:categories > sbt:category}, each with {@code sbt:used} ("1" = offered), {@code sbt:id},
 * {@code sbt:price}, {@code sbt:color} (#RRGGBB), {@code sbt:name}, {@code sbt:index} (the CSS class of its seats) and child
 * {@code sbt:tariff} elements ({@code sbt:id}, {@code sbt:name}, {@code sbt:price});</li>
 * <li>a seat is any element with {@code sbt:seat} (number), {@code sbt:id} (long), {@code sbt:cat} (a category index) and
 * {@code sbt:state} (0 not for sale, 1 free, 2 reserved, 3 sold), placed directly in a row group with {@code sbt:sect} and
 * {@code sbt:row}; its class is the category index plus st1 (not for sale), st2 (reserved) or st3 (sold), st4 marks selected seats;</li>
 * <li>{@code g#Legend} holds elements with {@code sbt:legend} = my, reserved, sold or none and a {@code fill} colour
 * ({@link SVGLegend}); {@code g#PriceCategory} is the price list drawn on the plan.</li>
 * </ul>
 */
public class SVGParser {
    private SVGParser() {
    }

    /**
     * The only child element with the given qualified name, null when there is none.
     *
     * @throws SVGPlanException when there are several
     */
    @Nullable
    public static Element getUniqueChildElement(@NotNull Node parent, @NotNull String name) throws SVGPlanException {
        Element result = null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // getNodeName is the qualified name, so the prefix must match as written, e.g.
            // "sbt:category".
            if (node instanceof Element && name.equals(node.getNodeName())) {
                // A second match fails at once instead of picking one of them.
                if (result != null)
                    throw new SVGPlanException("на схеме несколько тэгов <" + name + ">");
                result = (Element) node;
            }
        }
        return result;
    }

    @NotNull
    public static List<Element> getChildElementList(@NotNull Node parent, @NotNull String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Direct children only, in document order. The list is empty when there are none.
            if (node instanceof Element && name.equals(node.getNodeName()))
                result.add((Element) node);
        }
        return result;
    }

    /**
     * All elements of the document, in document order, that carry the attribute.
     */
    @NotNull
    public static List<Element> getElementListByAttrNSPresent(@NotNull Document document, @NotNull String namespaceURI, @NotNull String localName) {
        List<Element> result = new ArrayList<>();
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            // Presence alone counts, so an attribute with an empty value still selects the
            // element.
            if (element.hasAttributeNS(namespaceURI, localName))
                result.add(element);
        }
        return result;
    }

    /**
     * @throws SVGPlanException when no element with that tag has that id
     */
    @NotNull
    public static Element getElementById(@NotNull Document document, @NotNull String tagName, @NotNull String id) throws SVGPlanException {
        NodeList list = document.getElementsByTagName(tagName);
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            // Matches the tag and the exact id attribute text. The first match in document order
            // wins.
            if (id.equals(element.getAttribute("id")))
                return element;
        }
        throw new SVGPlanException("на схеме отсутствует <" + tagName + " id=\"" + id + "\">");
    }
}
