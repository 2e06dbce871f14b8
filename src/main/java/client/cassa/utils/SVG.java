/*
 * Fills a ticket SVG template by plain text replacement of "$" anchors, parses SVG bytes into a
 * Batik document, and reads sizes from that document. getTicketBytes decodes the template as
 * UTF-8, puts in ticket, event, venue, seat, price and name data, and encodes the result again.
 * getSVGDocument turns such bytes into an SVGDocument. The size getters then read the root width
 * and height in millimetres, the viewBox dimensions, or an element's width and height scaled by
 * POINTS_MM.
 */
package client.cassa.utils;

import client.cassa.Env;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaSeatLocation;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.cassa.CassaVenue;

public class SVG {

    public static final int QR_CODE_SIZE = 500;

    public static final int CON_BARCODE_WIDTH = 500;
    public static final int CON_BARCODE_HEIGHT = 200;

    @NotNull
    public static final String QR_CODE = "QR_CODE";

    @NotNull
    public static final String BARCODE = "BARCODE";

    @NotNull
    public static final String CON_BARCODE = "CON_BARCODE";

    /**
     * Factor applied to element width and height attributes, so a width of 100 is returned as 354.
     */
    private static final double POINTS_MM = 3.5433;

    private SVG()
    {}

    /**
     * Each anchor is replaced at every place it occurs, using String.replace through
     * replaceAnchor, and the bytes returned are UTF-8.
     */
    public static byte[] getTicketBytes(@NotNull byte[] svgTemplateBytes, @NotNull CassaTicket ticket, @Nullable String fullName, @Nullable String afishaImg) throws ParseException {
        String svg = new String(svgTemplateBytes, StandardCharsets.UTF_8);
        svg = replaceAnchor(svg, "$TICKET_NUMBER", Long.toString(ticket.getId()));
        CassaAction<CassaActionEvent> action = ticket.getSeat().getAction();
        // Only the first event of the action supplies venue, day and time; an empty event list
        // makes get(0) throw IndexOutOfBoundsException.
        CassaActionEvent actionEvent = action.getActionEventList().get(0);
        CassaVenue venue = actionEvent.getVenue();
        svg = replaceAnchor(svg, "$VENUE", venue.getName() + ", " + venue.getAddress());
        svg = replaceAnchor(svg, "$ACTION_NAME", action.getName());
        svg = replaceAnchor(svg, "$DAY", actionEvent.getShowTime().format(Env.eventDateFormatter));
        svg = replaceAnchor(svg, "$TIME", actionEvent.getShowTime().format(Env.eventTimeFormatter));
        CassaSeatLocation location = ticket.getSeat().getLocation();
        String seatData;
        // Seats with a location print sector, row and number; seats without one fall back to the
        // name of their price category.
        if (location != null) {
            seatData = "Сектор: " +  location.getSector() + " / Ряд: " +  location.getRow() + " / Место: " +  location.getNumber();
        } else {
            seatData = "Категория: " + ticket.getSeat().getCategoryPrice().getName();
        }
        svg = replaceAnchor(svg, "$SEATDATA", seatData);
        svg = replaceAnchor(svg, "$PRICE", ticket.getPrice().toString());
        svg = replaceAnchor(svg, "$BARCODE_NUMBER", ticket.getBarCodeNumber());
        svg = replaceAnchor(svg, "$BARCODE_IMAGE", ticket.getBarCodeImg());
        svg = replaceAnchor(svg, "$QR_CODE_IMAGE", ticket.getQrCodeImg());
        // With a null afishaImg the "$AFISHA_IMAGE" anchor stays in the text as written.
        if(afishaImg != null){
            svg = replaceAnchor(svg, "$AFISHA_IMAGE", afishaImg);
        }
        // The age clause is added only when getAge() is non-empty: owner "X" with age "12+" gives
        // "X возрастное ограничение 12+", and an empty age gives just "X".
        svg = replaceAnchor(svg, "$TPARAM",
                action.getLegalOwner() +
                        (action.getAge().isEmpty() ? "" : " возрастное ограничение " + action.getAge()));
        // A null name becomes an empty string, so the anchor is still removed from the output.
        svg = replaceAnchor(svg, "$FIO", fullName == null  ? "" : fullName);
        return svg.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses with the XML parser class Batik reports and a null document URI. An IOException is
     * rethrown as UncheckedIOException, so callers handle no checked exception.
     */
    public static @NotNull SVGDocument getSVGDocument(@NotNull byte[] svgBytes) {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
        StringReader reader = new StringReader(new String(svgBytes, StandardCharsets.UTF_8));
        try {
            return factory.createSVGDocument(null, reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Strips "mm" and truncates: "210.5mm" gives 210. Any other unit text left in the value makes
     * parseDouble throw NumberFormatException.
     */
    public static int getDocumentWidthMm(SVGDocument svgDoc) {
        String widthStr = svgDoc.getRootElement().getAttribute("width");
        return (int) Double.parseDouble(widthStr.replace("mm", ""));
    }
    
    public static int getDocumentHeightMm(SVGDocument svgDoc) {
        String heightStr = svgDoc.getRootElement().getAttribute("height");
        return (int) Double.parseDouble(heightStr.replace("mm", ""));
    }
    
    /**
     * elementId is not read; the width is the third viewBox field, so "0 0 595 842" gives 595. The
     * split is on single spaces, so the index depends on the fields being separated by exactly one
     * space.
     */
    public static int getDocumentWidth(SVGDocument svgDoc, String elementId) {
        String viewBox = svgDoc.getRootElement().getAttribute("viewBox");
        return (int) Double.parseDouble(viewBox.split(" ")[2]);
    }
    
    /**
     * Same parsing as the width, taking the fourth field: "0 0 595 842" gives 842.
     */
    public static int getDocumentHeight(SVGDocument svgDoc, String elementId) {
        String viewBox = svgDoc.getRootElement().getAttribute("viewBox");
        return (int) Double.parseDouble(viewBox.split(" ")[3]);

    }
    
    /**
     * Looks the element up by id and truncates after scaling. An id that is not found leaves
     * element null, and getAttribute then throws NullPointerException.
     */
    public static int getElementWidth(SVGDocument svgDoc, String elementId) {
        Element element = svgDoc.getRootElement().getElementById(elementId);
        return (int) (Double.parseDouble(element.getAttribute("width")) * POINTS_MM);
    }
    
    public static int getElementHeight(SVGDocument svgDoc, String elementId) {
        Element element = svgDoc.getRootElement().getElementById(elementId);
        return (int) (Double.parseDouble(element.getAttribute("height")) * POINTS_MM);
    }

    /**
     * Escapes & so the inserted text keeps the XML well-formed: "A & B" becomes "A &amp; B".
     */
    private static @NotNull String replaceAnchor(@NotNull String src, @NotNull String from, @NotNull String to) {
        // Characters such as < and > are inserted as they are.
        to = to.replace("&", "&amp;");
        return src.replace(from, to);
    }
}
