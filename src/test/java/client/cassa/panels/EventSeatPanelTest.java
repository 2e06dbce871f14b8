package client.cassa.panels;

import client.cassa.listeners.SeatSelectListener;
import client.cassa.model.SeatInfo;
import client.cassa.utils.IDo;

import common.svg.swing.SVGCanvas;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.junit.jupiter.api.Test;

import static client.cassa.dialogs.DialogTestSupport.find;
import static client.cassa.model.SvgDataHolderTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class EventSeatPanelTest {
    EventSeatPanel panel;
    SVGCanvas canvas;

    @Test
    void clickOnFreeSeatOfShownPlanSelectsAndPaintsIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        BlockingQueue<SeatInfo> selected = new LinkedBlockingQueue<>();
        CountDownLatch shown = new CountDownLatch(1);
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                panel = new EventSeatPanel();
                panel.setSeatSelectListener(new SeatSelectListener() {
                    public void onSeatSelect(SeatInfo info, IDo afterComplete) {
                        selected.add(info);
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
                panel.setSvg(plan("<style>.c1{fill:#E53935}.st4{fill:#43A047}</style>" + META + BODY + LEGEND), false);
            });
            assertTrue(shown.await(20, TimeUnit.SECONDS));
            // the plan's own size does not widen the canvas over the legends beside it
            SwingUtilities.invokeAndWait(() -> assertEquals(0, canvas.getPreferredSize().width));
            click(60, 20); // sold seat: ignored
            click(20, 20);
            SeatInfo seat = selected.poll(10, TimeUnit.SECONDS);
            assertEquals(101L, seat.getId());
            assertEquals("Партер", seat.getCategory().getName());
            SwingUtilities.invokeAndWait(() -> assertEquals("c1 st4", canvas.getSVGDocument().getElementById("s101").getAttribute("class")));
            assertTrue(selected.isEmpty());
            // the selected seat is painted green on the canvas without any further event
            Point2D p = canvas.getViewBoxTransform().transform(new Point2D.Double(20, 20), null);
            long until = System.currentTimeMillis() + 10000;
            while (canvas.getOffScreen().getRGB((int) p.getX(), (int) p.getY()) != 0xFF43A047 && System.currentTimeMillis() < until)
                Thread.sleep(50);
            assertEquals(0xFF43A047, canvas.getOffScreen().getRGB((int) p.getX(), (int) p.getY()));
        } finally {
            frame.dispose();
        }
    }

    private void click(double x, double y) throws Exception {
        Point2D p = canvas.getViewBoxTransform().transform(new Point2D.Double(x, y), null);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                        (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
        });
    }
}
