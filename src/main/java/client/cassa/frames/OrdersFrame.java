/*
 * Shows the orders placed in a date range chosen with two date pickers, and opens a ticket preview
 * for an order when it is clicked. Any change to either picker, and every call to
 * setVisible(true), runs loadOrders. loadOrders turns the two dates into an instant range, asks
 * NetManager for the orders and rebuilds the list panel from the reply. A click on an order panel
 * comes back through onOrderClick, which requests the order's ticket PDFs and opens a
 * PDFTicketsFrame with them. Both requests share one CountedWaitingDialog: each operationStarted
 * is paired with one operationEnd, on success or through onFail.
 */
package client.cassa.frames;

import client.cassa.Env;
import client.cassa.dialogs.CountedWaitingDialog;
import client.cassa.listeners.OrderClickListener;
import client.cassa.net.NetException;
import client.cassa.net.NetManager;
import client.cassa.net.listener.CreateOrderTicketPdfListener;
import client.cassa.net.listener.GetOrderListListener;
import client.cassa.panels.OrderPanel;
import client.cassa.print.TicketPrinting;
import client.cassa.utils.GUICommons;
import client.component.WaitingDialog;

import com.github.lgooddatepicker.components.DatePicker;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaFile;
import server.protocol2.cassa.CassaOrder;

/**
 * Implements OrderClickListener so that each OrderPanel built in fillContentPanel can report its
 * clicks back to this frame.
 */
public class OrdersFrame extends JFrame implements OrderClickListener {

    private JPanel panel1;
    private JPanel panel2;
    private JLabel label1;
    private DatePicker datePicker1;
    private JLabel label2;
    private DatePicker datePicker2;
    private JScrollPane scrollPane;
    private JPanel contentPanel;

    /**
     * Shared by loadOrders and onOrderClick, so their waits go through the same modal dialog.
     */
    private final CountedWaitingDialog countedWaitingDialog;

    /**
     * Row 0 of the content pane holds the date bar and row 1 the scroll pane; only row 1 has
     * weight 1.0, so resizing the frame grows the order list, not the date bar.
     */
    private void initComponents() {
        panel1 = new JPanel();
        panel2 = new JPanel();
        label1 = new JLabel();
        datePicker1 = new DatePicker(Env.getRequestDatePickerSettings());
        label2 = new JLabel();
        datePicker2 = new DatePicker(Env.getRequestDatePickerSettings());
        scrollPane = new JScrollPane();
        contentPanel = new JPanel();

        setIconImages(Env.frameIcons);
        setTitle("Заказы");
        setMinimumSize(new Dimension(524, 684));
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        ((GridBagLayout) contentPane.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) contentPane.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) contentPane.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) contentPane.getLayout()).rowWeights = new double[]{0.0, 1.0, 1.0E-4};

        // панель сверху с календарями с датами
        {
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0};
            ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};

            // панель с календарями с датами
            {
                panel2.setPreferredSize(new Dimension(290, 25));
                panel2.setLayout(new GridBagLayout());
                ((GridBagLayout) panel2.getLayout()).rowHeights = new int[]{0, 0};
                ((GridBagLayout) panel2.getLayout()).rowWeights = new double[]{0.0, 1.0E-4};

                // лейбл с
                {
                    label1.setText("с");
                    panel2.add(label1, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
                }

                // календарь с датой начала
                {
                    datePicker1.setMinimumSize(new Dimension(100, 24));
                    datePicker1.setPreferredSize(new Dimension(100, 24));
                    datePicker1.setMaximumSize(new Dimension(100, 30));
                    // No load starts here, because the date listener is attached later, in
                    // initComponentListeners.
                    datePicker1.setDateToToday();
                    panel2.add(datePicker1, new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
                }

                // лейбл по
                {
                    label2.setText("по");
                    panel2.add(label2, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
                }

                // календарь с датой конца
                {
                    datePicker2.setMinimumSize(new Dimension(117, 25));
                    datePicker2.setPreferredSize(new Dimension(117, 25));
                    datePicker2.setMaximumSize(new Dimension(122, 30));
                    datePicker2.setDateToToday();
                    panel2.add(datePicker2, new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
                panel1.add(panel2, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
            contentPane.add(panel1, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        // контентная часть
        {
            contentPanel.setBackground(Color.white);
            contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
            contentPanel.setLayout(new VerticalLayout(5));

            scrollPane.setViewportView(contentPanel);
            contentPane.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Sets the pickers to the given dates before any listener is attached, so building the frame
     * sends no request; the first load happens when the frame is shown.
     */
    public OrdersFrame(@NotNull LocalDate startDate, @NotNull LocalDate endDate, @NotNull List<CassaOrder> orderList) {
        super();
        initComponents();
        countedWaitingDialog = new CountedWaitingDialog(new WaitingDialog(this, Dialog.ModalityType.APPLICATION_MODAL));

        datePicker1.setDate(startDate);
        datePicker2.setDate(endDate);
        // Must come after the setDate calls above, or each of them would queue its own loadOrders.
        initComponentListeners();
    }

    private void initComponentListeners() {
        // Both pickers share this listener. Any change to the "date" property reloads the whole
        // list, once the picker's own event has ended.
        PropertyChangeListener dateChangedListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // Pickers fire other bound properties as well; only a date change should reload.
                // invokeLater runs the load after the current event has finished.
                if ("date".equals(e.getPropertyName())) {
                    SwingUtilities.invokeLater(() -> loadOrders());
                }
            }
        };
        datePicker1.addPropertyChangeListener(dateChangedListener);
        datePicker2.addPropertyChangeListener(dateChangedListener);
    }

    /**
     * The reply callback fills the panel and ends the wait; on failure the panel is emptied and
     * onFail shows the error and ends the wait.
     */
    private void loadOrders() {
        LocalDate day1 = datePicker1.getDate();
        LocalDate day2 = datePicker2.getDate();
        // Equal dates are allowed and give one whole day; only a reversed range is refused, and no
        // request is sent.
        if (day1.isAfter(day2)) {
            GUICommons.showMessageDialog(this, "Задан пустой временной диапазон");
            return;
        }

        Instant startDate = datePicker1.getDate().atStartOfDay().atZone(Env.zoneId).toInstant();
        // The range is closed at the last millisecond of day2 in Env.zoneId. If both pickers show
        // the same day, the range runs from that day's 00:00:00.000 to 23:59:59.999 local time,
        // converted to instants.
        Instant endDate = datePicker2.getDate().plusDays(1).atStartOfDay().minus(1, ChronoUnit.MILLIS).atZone(Env.zoneId).toInstant();
        // The count is raised before the request is issued, and the dialog is shown only after it.
        countedWaitingDialog.operationStarted();
        NetManager.getOrderList(new GetOrderListListener() {
                                    @Override
                                    public void onGetOrderList(@NotNull List<CassaOrder> orderList) {
                                        fillContentPanel(orderList);
                                        countedWaitingDialog.operationEnd();
                                    }

                                    @Override
                                    public void onGetOrderListFailed(NetException e) {
                                        // Clears the orders of the previous range, so a failed
                                        // reload never leaves stale rows on screen.
                                        fillContentPanel(Collections.emptyList());
                                        onFail("не удалось загрузить список заказов", e);
                                    }
                                },
                startDate,
                endDate,
                null,
                null,
                null);
        countedWaitingDialog.show();
    }

    /**
     * Rebuilds the list from nothing each time; an empty list leaves the panel blank.
     */
    private void fillContentPanel(@NotNull List<CassaOrder> orderList) {
        contentPanel.removeAll();
        for (CassaOrder order : orderList) {
            // Only orders whose status id equals 2 get a panel; all others in the reply are
            // skipped.
            if (order.getStatus().getId() == 2) {
                OrderPanel panel = new OrderPanel(order, this);
                contentPanel.add(panel);
            }
        }
        // The panel's children were changed while it may be on screen, so layout and paint must be
        // redone to show them.
        validate();
        repaint();
    }

    @Override
    public void onOrderClick(@NotNull CassaOrder order) {
        if (TicketPrinting.isSaveToFile() == false && TicketPrinting.getThermoTemplateNameOrA4Key() == null) {
            JOptionPane.showMessageDialog(null, "Пожалуйста, выберите шаблон, чтобы посмотреть билеты", "Не задан шаблон для Cassa", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        countedWaitingDialog.operationStarted();
        NetManager.createOrderTicketPdf(new CreateOrderTicketPdfListener() {
                                            @Override
                                            public void onCreateOrderTicketPdf(@NotNull List<CassaFile> pdfList) {
                                                // The count is closed before the preview frame is
                                                // built. An exception from the PDFTicketsFrame
                                                // constructor therefore leaves the wait already
                                                // ended.
                                                countedWaitingDialog.operationEnd();
                                                PDFTicketsFrame ticketsFrame = new PDFTicketsFrame(order.getId(), pdfList);
                                                ticketsFrame.setVisible(true);
                                            }

                                            @Override
                                            public void onCreateOrderTicketPdfFailed(NetException e) {
                                                onFail("не удалось загрузить билеты заказа", e);
                                            }
                                        },
                order.getId(),
                TicketPrinting.getThermoTemplateNameOrNull());
        countedWaitingDialog.show();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            loadOrders();
        }
    }

    /**
     * Shows the error first and then ends the wait; both request failure paths end their operation
     * here.
     */
    private void onFail(@NotNull String message, @NotNull Exception e) {
        GUICommons.showErrorDialog(null, message, e);
        countedWaitingDialog.operationEnd();
    }
}
