/*
 * Checks how SvgDataHolder reads a seat plan: categories and tariffs from the metadata block, seat
 * statuses from the legend, and seats whose clicks reach a callback. The constants build one small
 * plan with three seats in one row, two categories and a four-entry legend. plan wraps any content
 * in an svg root that declares the sbt namespace. The holder keeps an original document and a
 * cleared one, and the tests read seat classes from the cleared one through cls. Selection calls
 * add or drop an st4 class on seat elements.
 */
package client.cassa.model;

import common.svg.SVGTranscoder;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.junit.jupiter.api.Test;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;

import static org.junit.jupiter.api.Assertions.*;

public class SvgDataHolderTest {
    public static final String NS = "http://www.w3.org/2015/sbt/1.0";
    /**
     * Category 11 is marked used and has two tariffs; category 12 is marked unused.
     */
    public static final String META = "<metadata><sbt:categories>"
            + "<sbt:category sbt:used='1' sbt:id='11' sbt:price='1500.00' sbt:color='#E53935' sbt:name='Партер' sbt:index='c1'>"
            + "<sbt:tariff sbt:id='1' sbt:name='Полный' sbt:price='1500.00'/><sbt:tariff sbt:id='2' sbt:name='Детский' sbt:price='750.00'/>"
            + "</sbt:category><sbt:category sbt:used='0' sbt:id='12' sbt:price='800' sbt:color='#1E88E5' sbt:name='Балкон' sbt:index='c2'/>"
            + "</sbt:categories></metadata>";
    /**
     * Seat 101 starts in state 1, seat 102 in state 2, and seat 103, of the unused category, in
     * state 3.
     */
    public static final String BODY = "<g sbt:sect='Партер' sbt:row='3'>"
            + "<circle id='s101' cx='20' cy='20' r='8' class='c1' sbt:seat='1' sbt:id='101' sbt:cat='c1' sbt:state='1'/>"
            + "<circle id='s102' cx='40' cy='20' r='8' class='c1 st2' sbt:seat='2' sbt:id='102' sbt:cat='c1' sbt:state='2'/>"
            + "<circle id='s103' cx='60' cy='20' r='8' class='c2 st3' sbt:seat='3' sbt:id='103' sbt:cat='c2' sbt:state='3'/></g>"
            + "<g id='PriceCategory'/>";
    public static final String LEGEND = "<g id='Legend'><circle fill='#43A047' sbt:legend='my'/><circle fill='#9E9E9E' sbt:legend='reserved'/>"
            + "<circle fill='#424242' sbt:legend='sold'/><circle fill='#FFFFFF' sbt:legend='none'/></g>";

    public static byte[] plan(String content) {
        return ("<svg xmlns='http://www.w3.org/2000/svg' xmlns:sbt='" + NS + "' viewBox='0 0 200 120'>" + content + "</svg>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Seat elements have ids of the form s plus the seat id.
     */
    static String cls(SvgDataHolder holder, String id) {
        return holder.getClearedDocument().getElementById("s" + id).getAttribute("class");
    }

    @Test
    void readsCategoriesTariffsSeatsAndLegend() {
        List<SeatInfo> clicked = new ArrayList<>();
        SvgDataHolder holder = new SvgDataHolder(plan(META + BODY + LEGEND), clicked::add);
        assertTrue(holder.isContainsSeats());
        Category category = holder.getCategoryList().get(0);
        // Only the used category is listed, yet seat 103 below still resolves to the unused one.
        assertEquals(1, holder.getCategoryList().size());
        assertEquals(new BigDecimal("1500.00"), category.getPrice());
        assertEquals(new Color(0xE53935), category.getColor());
        assertEquals("c1", category.getSvgClass());
        assertEquals("Детский", category.getTariffList().get(1).getName());
        assertEquals(new BigDecimal("750.00"), category.getTariffList().get(1).getPrice());
        assertEquals(new Color(0x43A047), holder.getSeatStatusList().get(0).getColor());
        // Legend entries keep their order: my, reserved, sold, none.
        assertEquals("продано", holder.getSeatStatusList().get(2).getState());

        SVGDocument doc = holder.getClearedDocument();
        // The legend is removed from the cleared document only.
        assertNull(doc.getElementById("Legend"));
        assertNotNull(holder.getOriginalDocument().getElementById("Legend"));
        for (String id : Arrays.asList("102", "103")) {
            DOMMouseEvent click = (DOMMouseEvent) ((DocumentEvent) doc).createEvent("MouseEvents");
            // A bubbling, cancelable click dispatched on each seat element, as a mouse would send
            // it.
            click.initMouseEventNS(null, "click", true, true, null, 1, 0, 0, 0, 0, (short) 0, null, "");
            ((EventTarget) doc.getElementById("s" + id)).dispatchEvent(click);
        }
        assertEquals(2, clicked.size());
        SeatInfo seat = clicked.get(0);
        // Seat 102 takes its sector and row from its group and its state from its own attribute.
        assertEquals(Arrays.asList(102L, "2", "Партер", "3", 2), Arrays.asList(seat.getId(), seat.getSeatNumber(), seat.getSector(), seat.getRow(), seat.getState()));
        assertSame(category, seat.getCategory());
        assertEquals("Балкон", clicked.get(1).getCategory().getName());
    }

    @Test
    void selectingAndClearingChangeTheDocument() {
        SvgDataHolder holder = new SvgDataHolder(plan(META + BODY + LEGEND), null);
        // Seat 102's st2 is gone after clearing, as the next check shows.
        holder.clearPreviousReserved(new HashSet<>(Arrays.asList(101L, 102L)));
        holder.setSelected(new HashSet<>(Arrays.asList(101L, 102L)));
        assertEquals("c1 st4", cls(holder, "101"));
        assertEquals("c1 st4", cls(holder, "102"));
        holder.setSelected(new HashSet<>(Arrays.asList(102L, 103L)));
        // Seat 101, dropped from the selection, loses st4, and seat 103 keeps st3 with st4 added.
        assertEquals(Arrays.asList("c1", "c1 st4", "c2 st3 st4"), Arrays.asList(cls(holder, "101"), cls(holder, "102"), cls(holder, "103")));
        holder.removeDeselectedSeat(103L);
        holder.addSelectedSeat(101L);
        assertEquals(Arrays.asList("c1 st4", "c2 st3"), Arrays.asList(cls(holder, "101"), cls(holder, "103")));
        // Seat 103 is no longer selected, so removing it again throws.
        assertThrows(IllegalStateException.class, () -> holder.removeDeselectedSeat(103L));
        holder.setSelected(new HashSet<>());
        assertEquals(Arrays.asList("c1", "c1"), Arrays.asList(cls(holder, "101"), cls(holder, "102")));
    }

    @Test
    void refusesPlanWithoutMetadataAndShowsPlainPicture() {
        // A legend without metadata is refused.
        assertThrows(IllegalArgumentException.class, () -> new SvgDataHolder(plan(BODY + LEGEND), null));
        // without a legend (e.g. PlanLoadingFailed.svg) the plan is only a picture
        SvgDataHolder picture = new SvgDataHolder(plan("<text>Схема не загружена</text>"), null);
        assertFalse(picture.isContainsSeats());
        assertNotNull(picture.getOriginalDocument().getRootElement());
    }

    @Test
    void readsGzipPlan() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(plan(META + BODY + LEGEND));
        }
        // fromGzip gives back bytes the holder reads as a full plan.
        assertTrue(new SvgDataHolder(SVGTranscoder.fromGzip(out.toByteArray()), null).isContainsSeats());
    }
}
