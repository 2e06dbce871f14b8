/*
 * Parses SVG seating-plan bytes once with Batik and reads the price categories and their tariffs
 * from the sbt metadata. It indexes the seat elements that SVGParser finds by the sbt:seat
 * attribute, keyed by their sbt:id, and attaches one shared click listener to each. The Legend and
 * PriceCategory groups are then removed from that same parsed document, which is kept as the
 * cleared document. Selection calls edit the class attribute of the indexed seat elements in it,
 * while getOriginalDocument reparses the stored bytes into a fresh copy. Left clicks on seats
 * become SeatInfo objects passed to the supplied SvgSeatClickListener.
 */
package client.cassa.model;

import client.cassa.listeners.SvgSeatClickListener;

import common.svg.SVGPlanException;
import common.svg2.SVGLegend;
import common.svg2.SVGParser;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.util.XMLResourceDescriptor;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;

import server.protocol2.cassa.CassaTariff;

public class SvgDataHolder {
    /**
     * Seat id to its element inside the cleared document; class edits made through this map show
     * up in that document.
     */
    private Map<Long, Element> seatMap;
    private SVGDocument clearedDocument;
    private SVGLegend originalLegend;
    /**
     * Keyed by the category's sbt:index attribute, not its id, and holding every parsed category,
     * used or not; the click handler resolves a seat's sbt:cat value here.
     */
    private Map<String, Category> categoryMap;
    private SvgSeatClickListener seatListener;
    /**
     * Only categories whose sbt:used attribute is exactly "1", in document order.
     */
    private List<Category> categories;
    /**
     * Seat ids currently carrying the st4 class value; setSelected diffs against it so unchanged
     * seats are left untouched.
     */
    private Set<Long> currentSelected;
    /**
     * False when parsing failed with IOException or SVGPlanException, or when no seat element was
     * found.
     */
    private boolean containsSeats;

    /**
     * Kept so getOriginalDocument can reparse an untouched copy on demand.
     */
    private byte[] originalSvgData;

    public SvgDataHolder(byte[] svgData, SvgSeatClickListener seatListener) {
        originalSvgData = svgData;
        currentSelected = new HashSet<>();
        try {
            SVGDocument originalDocument = newDocument();
            // The legend is read here, before the Legend group is removed from this same document
            // further down.
            originalLegend = new SVGLegend(originalDocument);
            categories = new ArrayList<>();
            categoryMap = new HashMap<>();
            Element svgElement = SVGParser.getUniqueChildElement(originalDocument, "svg");
            // A missing svg, metadata or sbt:categories element throws IllegalArgumentException,
            // which the catch below does not handle, so it reaches the caller.
            if (svgElement == null)
                throw new IllegalArgumentException("на схеме отсутвует тэг <svg>");
            Element metaElement = SVGParser.getUniqueChildElement(svgElement, "metadata");
            if (metaElement == null)
                throw new IllegalArgumentException("на схеме отсутвует тэг <metadata>");
            Element categoriesElement = SVGParser.getUniqueChildElement(metaElement, "sbt:categories");
            if (categoriesElement == null)
                throw new IllegalArgumentException("на схеме отсутвует тэг <sbt:categories>");
            List<Element> catList = SVGParser.getChildElementList(categoriesElement, "sbt:category");
            for (Element catElement : catList) {
                String sUsed = catElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "used");
                String sId = catElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "id");
                String sPrice = catElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "price");
                String sColor = catElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "color");
                String name = catElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "name");
                String index = catElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "index");

                // Long.parseLong, new BigDecimal and Color.decode throw NumberFormatException on
                // malformed attributes; nothing here catches it, so construction aborts.
                long id = Long.parseLong(sId);
                List<Element> tariffElementList = SVGParser.getChildElementList(catElement, "sbt:tariff");
                List<CassaTariff> tariffList = getTariffList(tariffElementList);
                Category category = new Category(id, new BigDecimal(sPrice), name, Color.decode(sColor), index, tariffList);
                // A later category with the same index replaces an earlier one in the map, but
                // every used category still goes into the list.
                categoryMap.put(index, category);
                if (sUsed.equals("1"))
                    categories.add(category);
            }
            seatMap = new HashMap<>();
            this.seatListener = seatListener;

            List<Element> seatList = SVGParser.getElementListByAttrNSPresent(originalDocument, "http://www.w3.org/2015/sbt/1.0", "seat");
            // One listener instance serves every seat; it finds the clicked seat through the
            // event's current target.
            SeatEventListener seatEventListener = new SeatEventListener();
            for (Element seatElement : seatList) {
                try {
                    long seatId = Long.parseLong(seatElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "id"));
                    ((EventTarget) seatElement).addEventListener("click", seatEventListener, false);
                    seatMap.put(seatId, seatElement);
                } catch (NumberFormatException e) {
                    // A non-numeric sbt:id is rethrown as SVGPlanException, which the outer catch
                    // prints, leaving containsSeats false.
                    throw new SVGPlanException("sbt:id format", e);
                }
            }
            Element legendElement = SVGParser.getElementById(originalDocument, "g", "Legend");
            legendElement.getParentNode().removeChild(legendElement);
            Element categoryElement = SVGParser.getElementById(originalDocument, "g", "PriceCategory");
            categoryElement.getParentNode().removeChild(categoryElement);
            // No copy is made: the cleared document is the parsed document itself, so the elements
            // in seatMap and their listeners belong to it.
            clearedDocument = originalDocument;

            containsSeats = !seatMap.isEmpty();
        } catch (IOException | SVGPlanException e) {
            containsSeats = false;
            e.printStackTrace();
        }
    }

    @NotNull
    private List<CassaTariff> getTariffList(@NotNull List<Element> tariffElementList) {
        // Returns the shared immutable empty list when there are no tariff elements, otherwise one
        // CassaTariff per element in order; a non-numeric id or price throws
        // NumberFormatException.
        if (tariffElementList.isEmpty())
            return Collections.emptyList();
        List<CassaTariff> result = new ArrayList<>(tariffElementList.size());
        for (Element tariffElement : tariffElementList) {
            String sId = tariffElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "id");
            String tariffName = tariffElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "name");
            String sTariffPrice = tariffElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "price");
            result.add(new CassaTariff(Long.valueOf(sId), tariffName, new BigDecimal(sTariffPrice)));
        }
        return result;
    }

    /**
     * Reparses the stored bytes on every call, so the result still has the Legend and
     * PriceCategory groups and carries neither click listeners nor selection classes; an
     * IOException is wrapped in RuntimeException.
     */
    public SVGDocument getOriginalDocument() {
        try {
            return newDocument();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public SVGDocument getClearedDocument() {
        return clearedDocument;
    }

    /**
     * Four fixed statuses with colours from the legend read at construction; each call builds a
     * new fixed-size list.
     */
    public List<SeatState> getSeatStatusList() {
        return Arrays.asList(
                new SeatState("мои места", originalLegend.getMyColor().getColor()),
                new SeatState("забронировано", originalLegend.getReservedColor().getColor()),
                new SeatState("продано", originalLegend.getSoldColor().getColor()),
                new SeatState("нет в продаже", originalLegend.getNoneColor().getColor())
        );
    }

    public List<Category> getCategoryList() {
        return categories;
    }

    /**
     * Example: current {1,2} and requested {2,3} give keep {2}, newly {3} and deselected {1}; st4
     * is removed from 1 and appended to 3, and 2 is left alone, so it never gets st4 twice.
     */
    public void setSelected(@NotNull Set<Long> selectedSeatSet) {
        Set<Long> deselectedSet;
        Set<Long> newlySelectedSet;
        // With either set empty no diff is needed: everything current is deselected and everything
        // requested is new, and deselectedSet is then the currentSelected object itself.
        if (selectedSeatSet.isEmpty() || currentSelected.isEmpty()) {
            deselectedSet = currentSelected;
            newlySelectedSet = selectedSeatSet;
        } else {
            newlySelectedSet = new HashSet<>();
            Set<Long> keepSelected = new HashSet<>();
            for (Long seatId : selectedSeatSet) {
                if (currentSelected.contains(seatId))
                    keepSelected.add(seatId);
                else
                    newlySelectedSet.add(seatId);
            }
            deselectedSet = new HashSet<>(currentSelected);
            deselectedSet.removeAll(keepSelected);
        }
        removeClassValue(deselectedSet, "st4");
        setClassValue(newlySelectedSet, "st4", true);
        // Must stay after both class updates, because deselectedSet may be currentSelected and
        // would be emptied; addAll copies the ids, so later changes to the caller's set do not
        // leak in.
        currentSelected.clear();
        currentSelected.addAll(selectedSeatSet);
    }

    /**
     * Marks one seat the same way setSelected marks a newly selected seat, then records its id.
     */
    public void addSelectedSeat(long seatId) {
        setClassValue(Collections.singleton(seatId), "st4", true);
        if (currentSelected == null)
            currentSelected = new HashSet<>();
        currentSelected.add(seatId);
    }

    /**
     * Only a seat recorded in currentSelected is unmarked; any other id throws
     * IllegalStateException without touching the document.
     */
    public void removeDeselectedSeat(long seatId) {
        if (currentSelected != null) {
            if (currentSelected.remove(seatId)) {
                removeClassValue(Collections.singleton(seatId), "st4");
                return;
            }
        }
        throw new IllegalStateException("данное место не выбрано на схеме");
    }

    public boolean isContainsSeats() {
        return containsSeats;
    }

    /**
     * Strips the st2 class value from the given seats with the same substring removal used for
     * deselection; currentSelected is not changed.
     */
    public void clearPreviousReserved(Set<Long> selectedSeatSet) {
        removeClassValue(selectedSeatSet, "st2");
    }

    /**
     * Each call builds a new factory and parses originalSvgData with an empty document URI.
     */
    private SVGDocument newDocument() throws IOException {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        return factory.createSVGDocument("", new ByteArrayInputStream(originalSvgData));
    }

    /**
     * Ids missing from seatMap are skipped; with add, the value is appended after a space, so
     * "seat" becomes "seat st4", otherwise the last space-separated word is replaced.
     */
    private void setClassValue(Set<Long> ids, String value, boolean add) {
        for (Long seatId : ids) {
            Element seatElement = seatMap.get(seatId);
            if (seatElement == null)
                continue;
            String sClass = seatElement.getAttribute("class");
            if (add)
                sClass = sClass + " " + value;
            else
                sClass = replaceLastWord(sClass, value);
            seatElement.setAttribute("class", sClass);
        }
    }

    /**
     * Removes every occurrence of value as a substring, then trims and collapses a double space:
     * "a st4 b" becomes "a  b" and then "a b", and "seat st4" becomes "seat".
     */
    private void removeClassValue(Set<Long> ids, String value) {
        for (Long seatId : ids) {
            Element seatElement = seatMap.get(seatId);
            if (seatElement == null)
                continue;
            String sClass = seatElement.getAttribute("class");
            String clearedClass = sClass.replace(value, "").trim().replace("  ", " ").trim();
            seatElement.setAttribute("class", clearedClass);
        }
    }

    /**
     * Splits on single spaces, overwrites the last token and rejoins with spaces: "a b c" with "x"
     * gives "a b x".
     */
    private String replaceLastWord(String source, String word) {
        String[] words = source.split(" ");
        words[words.length - 1] = word;
        StringBuilder builder = new StringBuilder();
        for (String s : words) {
            builder.append(s).append(" ");
        }
        return builder.toString().trim();
    }

    /**
     * Forwards left-button clicks (button 0) to seatListener as SeatInfo; other events, and clicks
     * while no listener is set, are ignored.
     */
    private class SeatEventListener implements EventListener {

        @Override
        public void handleEvent(Event evt) {
            if (evt instanceof DOMMouseEvent) {
                DOMMouseEvent mouseEvent = (DOMMouseEvent) evt;
                if (mouseEvent.getButton() == 0 && seatListener != null) {
                    try {
                        Element seatElement = (Element) evt.getCurrentTarget();
                        // Sector and row come from the seat's direct parent, so each seat must sit
                        // directly inside the element that carries those attributes.
                        Element rowNode = (Element) seatElement.getParentNode();
                        long seatId = Long.parseLong(seatElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "id"));
                        String seatNumber = seatElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "seat");
                        String sector = rowNode.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "sect");
                        String row = rowNode.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "row");
                        String cat = seatElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "cat");
                        String sState = seatElement.getAttributeNS("http://www.w3.org/2015/sbt/1.0", "state");

                        // The sbt:cat value is matched against the index keys; an unknown value
                        // yields a null category, which is passed on as is.
                        Category category = categoryMap.get(cat);
                        int state = Integer.parseInt(sState);
                        seatListener.onSeatClick(new SeatInfo(category, seatNumber, sector, row, seatId, state));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
