/*
 * Shows a header for the selected action: its poster, name, show date and time, venue, and the
 * service charge with its discount. The four public refresh overloads pass a placement flag, true
 * for seat selections and false for unseated ones, together with either a reserve or an order, to
 * one of two private refresh methods. Each private method sums the service charges of the matching
 * seats for the event, works out the charge and discount to the currency's fraction digits, and
 * hands them to setLabels. loadImage fetches the poster in the background through NetManager.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.GetFileListener;
import client.cassa.model.SelectedSeats;
import client.cassa.model.SelectedUnseats;
import client.cassa.net.NetManager;
import client.cassa.utils.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXImagePanel;
import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaAction;
import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.cassa.CassaSeatOrder;
import server.protocol2.cassa.CassaSeatReserve;
import server.protocol2.cassa.CassaTicket;

public class SelectedActionPanel extends JPanel {

    /**
     * Divisor that turns a percent into a fraction of the charge.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /**
     * Poster side in pixels; images are scaled to size by size, inside the 105-pixel first column.
     */
    private static final int size = 85;
    /**
     * The poster of the latest refresh; a download for an earlier one is not shown.
     */
    private String posterUrl;

    public SelectedActionPanel() {
        initComponents();
    }

    public void refresh(
            @NotNull SelectedSeats selectedSeats,
            @NotNull CassaReserve reserve,
            @NotNull BigDecimal discountPercent
    ) {
        // Seat selections count only seats whose category price is a placement one.
        refresh(
                selectedSeats.getAction(),
                selectedSeats.getActionEvent(),
                reserve,
                discountPercent,
                true
        );
    }

    public void refresh(
            @NotNull SelectedUnseats selectedUnseats,
            @NotNull CassaReserve reserve,
            @NotNull BigDecimal discountPercent
    ) {
        // Unseated selections count only seats whose category price is not a placement one.
        refresh(
                selectedUnseats.getAction(),
                selectedUnseats.getActionEvent(),
                reserve,
                discountPercent,
                false
        );
    }

    public void refresh(
            @NotNull SelectedSeats selectedSeats,
            @NotNull CassaOrder order,
            @NotNull BigDecimal discountPercent
    ) {
        // Same placement choice as for reserves, but the charges are read from the order.
        refresh(
                selectedSeats.getAction(),
                selectedSeats.getActionEvent(),
                order,
                discountPercent,
                true
        );
    }

    public void refresh(
            @NotNull SelectedUnseats selectedUnseats,
            @NotNull CassaOrder order,
            @NotNull BigDecimal discountPercent
    ) {
        refresh(
                selectedUnseats.getAction(),
                selectedUnseats.getActionEvent(),
                order,
                discountPercent,
                false
        );
    }

    /**
     * Reserve charges are held before any discount, so here the discount is taken off the summed
     * charge.
     */
    private void refresh(
            @NotNull CassaAction<?> action,
            @NotNull CassaActionEvent actionEvent,
            @NotNull CassaReserve reserve,
            @NotNull BigDecimal discountPercent,
            boolean placement
    ) {

        loadImage(action);

        BigDecimal eventCharge = BigDecimal.ZERO;

        // The reserve's seats are grouped by event id. A reserve with no entry for this event is
        // treated as an error rather than as a zero charge.
        List<CassaSeatReserve> seatReserveList = reserve.getSeatMap().get(actionEvent.getId());
        if (seatReserveList == null) {
            throw new IllegalStateException("бронь не найдена, eventId=" + actionEvent.getId());
        }
        for (CassaSeatReserve seat : seatReserveList) {
            // Seats of the other kind in the same event are left out, e.g. placement seats when
            // refreshing for unseated tickets.
            if (seat.getCategoryPrice().isPlacement() == placement) {
                eventCharge = eventCharge.add(seat.getServiceCharge());
            }
        }

        BigDecimal originalServiceCharge = Utils.fractionalUnitsScaleRounding(eventCharge);

        BigDecimal serviceChargeDiscount = BigDecimal.ZERO;
        BigDecimal serviceCharge = originalServiceCharge;
        // A zero percent keeps the discount at zero and skips the division. compareTo is used so 0
        // and 0.00 count as equal, which BigDecimal.equals would not do.
        if (discountPercent.compareTo(BigDecimal.ZERO) != 0) {
            // Example with two fraction digits: a 150.00 charge at 10% gives 150.00 × 10 / 100 =
            // 15.00 discount and 135.00 to pay. HALF_UP rounds at the currency's fraction digits.
            serviceChargeDiscount = originalServiceCharge.multiply(discountPercent)
                    .divide(HUNDRED, Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
            serviceCharge = originalServiceCharge.subtract(serviceChargeDiscount);
        }
        setLabels(action, actionEvent, serviceCharge, serviceChargeDiscount, discountPercent);
    }

    /**
     * Order charges are read back per seat. Unlike the reserve path, seats that do not match this
     * event simply yield a zero sum.
     */
    private void refresh(
            @NotNull CassaAction<?> action,
            CassaActionEvent actionEvent,
            @NotNull CassaOrder order,
            @NotNull BigDecimal discountPercent,
            boolean placement
    ) {
        loadImage(action);

        BigDecimal eventCharge = BigDecimal.ZERO;


        // Seats come from the order's seat list, or from its tickets' seats when that list is
        // empty; the two sources are never combined.
        if (!order.getSeatList().isEmpty()) {
            for (CassaSeatOrder seat : order.getSeatList()) {
                // A seat belongs to this event when the first event of its action equals the given
                // one, compared with equals.
                if (seat.getCategoryPrice().isPlacement() == placement
                        && seat.getAction().getActionEventList().get(0).equals(actionEvent)) {
                    eventCharge = eventCharge.add(seat.getServiceCharge());
                }
            }
        } else {
            for (CassaTicket ticket : order.getTicketList()) {
                CassaSeatOrder seat = ticket.getSeat();
                if (seat.getCategoryPrice().isPlacement() == placement
                        && seat.getAction().getActionEventList().get(0).equals(actionEvent)) {
                    eventCharge = eventCharge.add(seat.getServiceCharge());
                }
            }
        }


        // Stays zero at 100%, where restoring the original would divide by zero.
        BigDecimal originalServiceCharge = BigDecimal.ZERO;

        // the stored charge is already discounted; restore the original amount
        if (discountPercent.compareTo(HUNDRED) != 0) {
            // E.g. at 10%, a stored 135.00 becomes 135.00 × 100 / 90 = 150.00.
            originalServiceCharge = eventCharge.multiply(HUNDRED).divide(
                    HUNDRED.subtract(discountPercent), Env.cartCurrency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
        }

        BigDecimal serviceChargeDiscount = BigDecimal.ZERO;
        // Here the rounding applies to the stored, already discounted sum, not to the restored
        // original.
        BigDecimal serviceCharge = Utils.fractionalUnitsScaleRounding(eventCharge);
        if (discountPercent.compareTo(BigDecimal.ZERO) != 0) {
            // The discount is the difference, e.g. 150.00 − 135.00 = 15.00 in the example above.
            serviceChargeDiscount = originalServiceCharge.subtract(serviceCharge);
        }

        setLabels(action, actionEvent, serviceCharge, serviceChargeDiscount, discountPercent);
    }

    /**
     * Fills the four text labels. The cost line lists the charge, the discount amount and the
     * percent, with each amount followed by the cart currency.
     */
    private void setLabels(
            @NotNull CassaAction<?> action,
            @NotNull CassaActionEvent actionEvent,
            @NotNull BigDecimal serviceCharge,
            @NotNull BigDecimal serviceChargeDiscount,
            @NotNull BigDecimal discountPercent
    ) {
        nameLabel.setText(action.getName());

        LocalDateTime showTime = actionEvent.getShowTime();
        // Date and time come from one show time, formatted with the same Env formatters the event
        // selector uses.
        eventLabel.setText("дата " +
                showTime.format(Env.eventDateFormatter) +
                " сеанс " +
                showTime.format(Env.eventTimeFormatter));

        costLabel.setText("Сбор: " + serviceCharge + " " + Env.cartCurrency +
                ", скидка " + serviceChargeDiscount + " " + Env.cartCurrency +
                ", скидка " + discountPercent + "%");
        // The venue name is taken from the event, not from the action.
        venueLabel.setText(actionEvent.getVenue().getName());
    }


    private void loadImage(CassaAction<?> action) {
        // The poster loads asynchronously; a callback that comes after a later refresh for
        // another poster is dropped, so it cannot replace the newer image.
        posterUrl = action.getSmallPosterUrl();
        NetManager.loadFile(action.getSmallPosterUrl(), new GetFileListener() {
            @Override
            public void onGetFile(@NotNull File file) {
                if (!action.getSmallPosterUrl().equals(posterUrl)) {
                    return;
                }
                try {
                    // ImageIO.read returns null for a file it cannot decode, which goes to the
                    // IOException handler too.
                    BufferedImage poster = ImageIO.read(file);
                    if (poster == null) {
                        throw new IOException("не удалось прочитать изображение " + file);
                    }
                    // Scaled to a size-by-size square with smooth scaling, whatever the poster's
                    // aspect ratio.
                    Image image = poster.getScaledInstance(size, size, Image.SCALE_SMOOTH);
                    imagePanel.setImage(image);
                } catch (IOException e) {
                    // Read and decode failures are only printed, and the panel keeps its previous
                    // image.
                    e.printStackTrace();
                }
            }

            @Override
            public void onGetFileFailed(@NotNull Throwable thr) {
                // A failed download is only printed and leaves the current poster in place.
                thr.printStackTrace();
            }
        });
    }

    private void initComponents() {
        imagePanel = new JXImagePanel();
        panel1 = new JPanel();
        nameLabel = new JLabel();
        eventLabel = new JLabel();
        costLabel = new JLabel();
        venueLabel = new JLabel();

        //======== this ========
        setBackground(Color.white);
        // A zero preferred width leaves the width to the parent layout, and the 91-pixel height
        // holds the 85-pixel poster.
        setPreferredSize(new Dimension(0, 91));
        // Column 0 is fixed at 105 pixels for the poster, and column 1 takes all extra width for
        // the text.
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[] { 105, 0, 0 };
        ((GridBagLayout) getLayout()).rowHeights = new int[] { 0, 0 };
        ((GridBagLayout) getLayout()).columnWeights = new double[] { 0.0, 1.0, 1.0E-4 };
        ((GridBagLayout) getLayout()).rowWeights = new double[] { 1.0, 1.0E-4 };

        //---- imagePanel ----
        imagePanel.setBackground(Color.white);
        add(imagePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));

        //======== panel1 ========
        {
            panel1.setBackground(Color.white);
            panel1.setPreferredSize(new Dimension(0, 91));
            // Four rows with equal 0.25 weights split the height between the name, event, cost and
            // venue labels.
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout) panel1.getLayout()).columnWidths = new int[] { 0, 0 };
            ((GridBagLayout) panel1.getLayout()).rowHeights = new int[] { 0, 0, 0, 0, 0 };
            ((GridBagLayout) panel1.getLayout()).columnWeights = new double[] { 0.0, 1.0E-4 };
            ((GridBagLayout) panel1.getLayout()).rowWeights = new double[] { 0.25, 0.25, 0.25, 0.25, 1.0E-4 };

            //---- nameLabel ----
            nameLabel.setText("text");
            nameLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
            panel1.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- eventLabel ----
            eventLabel.setText("text");
            eventLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
            eventLabel.setForeground(new Color(0, 153, 51));
            panel1.add(eventLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- costLabel ----
            costLabel.setText("text");
            costLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
            costLabel.setForeground(new Color(153, 0, 51));
            panel1.add(costLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- venueLabel ----
            venueLabel.setText("text");
            venueLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
            venueLabel.setForeground(new Color(153, 153, 153));
            panel1.add(venueLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        add(panel1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JXImagePanel imagePanel;
    private JPanel panel1;
    private JLabel nameLabel;
    private JLabel eventLabel;
    private JLabel costLabel;
    private JLabel venueLabel;
}
