package client.cassa.panels;

import client.cassa.listeners.SeatSelectListener;
import client.cassa.listeners.UnseatSelectListener;
import client.cassa.model.SeatInfo;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.utils.IDo;

import common.svg.swing.SVGCanvas;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.junit.jupiter.api.Test;

import server.protocol2.cassa.CassaCategoryPriceActual;

import static client.cassa.dialogs.DialogTestSupport.find;
import static client.cassa.dialogs.DialogTestSupport.onEdt;
import static client.cassa.model.SvgDataHolderTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Seat plans are built from SvgDataHolderTest's plan, META, BODY and LEGEND.
 */
class EventSeatPanelTest {
    EventSeatPanel panel;
    SVGCanvas canvas;

    @Test
    void clickOnFreeSeatOfShownPlanSelectsAndPaintsIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Filled on the Swing thread and polled from the test thread.
        BlockingQueue<SeatInfo> selected = new LinkedBlockingQueue<>();
        // Opens once Batik's update manager has started for the loaded plan; the clicks wait for
        // it.
        CountDownLatch shown = new CountDownLatch(1);
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                panel = new EventSeatPanel();
                panel.setSeatSelectListener(new SeatSelectListener() {
                    public void onSeatSelect(SeatInfo info, IDo afterComplete) {
                        selected.add(info);
                        // The class change checked below follows this success call.
                        afterComplete.success();
                    }

                    public void onSeatRemove(SeatInfo info, IDo afterComplete) {
                    }
                });
                canvas = find(panel, SVGCanvas.class).get(0);
                canvas.addUpdateManagerListener(new UpdateManagerAdapter() {
                    public void managerStarted(UpdateManagerEvent e) {
                        shown.countDown();
                    }
                });
                frame.add(panel);
                frame.setSize(800, 500);
                frame.setVisible(true);
                // The st4 rule paints green (#43A047), which the pixel check below looks for once
                // the seat is selected.
                panel.setSvg(plan("<style>.c1{fill:#E53935}.st4{fill:#43A047}</style>" + META + BODY + LEGEND), false);
            });
            assertTrue(shown.await(20, TimeUnit.SECONDS));
            // the plan's own size does not widen the canvas over the legends beside it
            SwingUtilities.invokeAndWait(() -> assertEquals(0, canvas.getPreferredSize().width));
            // Coordinates are in the plan's own units; click maps them through the view box
            // transform.
            click(60, 20); // sold seat: ignored
            click(20, 20);
            SeatInfo seat = selected.poll(10, TimeUnit.SECONDS);
            assertEquals(101L, seat.getId());
            assertEquals("Партер", seat.getCategory().getName());
            SwingUtilities.invokeAndWait(() -> assertEquals("c1 st4", canvas.getSVGDocument().getElementById("s101").getAttribute("class")));
            // Only one seat reached the listener, so the click on the sold seat produced nothing.
            assertTrue(selected.isEmpty());
            // the selected seat is painted green on the canvas without any further event
            Point2D p = canvas.getViewBoxTransform().transform(new Point2D.Double(20, 20), null);
            // Repainting happens off the test thread, so the off-screen image is polled for up to
            // 10 s.
            long until = System.currentTimeMillis() + 10000;
            // 0xFF43A047 is #43A047 as opaque ARGB.
            while (canvas.getOffScreen().getRGB((int) p.getX(), (int) p.getY()) != 0xFF43A047 && System.currentTimeMillis() < until)
                Thread.sleep(50);
            assertEquals(0xFF43A047, canvas.getOffScreen().getRGB((int) p.getX(), (int) p.getY()));
        } finally {
            frame.dispose();
        }
    }

    @Test
    void legendsAndCategoriesShownAgainAreLaidOut() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        try {
            onEdt(() -> {
                panel = new EventSeatPanel();
                panel.setUnseatSelectListener(new UnseatSelectListener() {
                    public void onAddUnseat(TariffCategoryPrice<?> price, IDo done) {
                    }

                    public void onRemoveUnseat(TariffCategoryPrice<?> price, IDo done) {
                    }
                });
                frame.add(panel);
                frame.setSize(800, 500);
                frame.setVisible(true);
                panel.setSvg(plan(META + BODY + LEGEND), false);
            });
            new Robot().waitForIdle(); // the window's own first layouts are done
            // the next event's plan, with both categories in use
            onEdt(() -> panel.setSvg(plan(META.replace("'0'", "'1'") + BODY + LEGEND), false));
            // Six rows in all of the two kinds, each of them laid out.
            onEdt(() -> assertLaidOut(6, CategoryPanel.class, SeatStatePanel.class));
            // a second unseated event in a row: its categories replace the first one's
            onEdt(() -> panel.setUnseatCategories(Collections.singletonList(category(1)), Currency.getInstance("RUB")));
            // Two rows, not three, afterwards: the second call replaces the first call's
            // categories.
            onEdt(() -> panel.setUnseatCategories(Arrays.asList(category(2), category(3)), Currency.getInstance("RUB")));
            onEdt(() -> assertLaidOut(2, UnseatCategoryPanel.class));
        } finally {
            frame.dispose();
        }
    }

    /**
     * Counts the rows of the given types. Each must have a positive height, meaning it was laid
     * out, not only added.
     */
    private void assertLaidOut(int count, Class<?>... types) {
        List<Component> rows = new ArrayList<>();
        for (Class<?> type : types)
            for (Object row : find(panel, type)) rows.add((Component) row);
        assertEquals(count, rows.size());
        for (Component row : rows) assertTrue(row.getHeight() > 0, row.getClass().getSimpleName() + " laid out");
    }

    private static CassaCategoryPriceActual category(long id) {
        return new CassaCategoryPriceActual(id, "Входной " + id, new BigDecimal("500"), false, 10, null, Collections.emptyList());
    }

    /**
     * Sends pressed, released and clicked on the Swing thread. Only the release has no button-down
     * modifier, as with a real click.
     */
    private void click(double x, double y) throws Exception {
        Point2D p = canvas.getViewBoxTransform().transform(new Point2D.Double(x, y), null);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                        (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
        });
    }
}
