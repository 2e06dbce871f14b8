package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.listeners.TicketIncludeListener;
import client.cassa.model.PaymentMethod;
import client.cassa.net.NetException;
import client.cassa.net.NetManager;
import client.cassa.net.listener.GetOrderPaidListListener;
import client.cassa.panels.ReturnOrderPanel;
import client.cassa.utils.GUICommons;
import client.component.WaitingDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaTicket;

/**
 * Ticket return: lists the paid orders, one ReturnOrderPanel each, and lets the cashier tick the
 * tickets to return. Tickets are returned from one order at a time, since the refund goes back by
 * that order's payment method. "Вернуть" hands the ticked tickets to ReturnAmountChoosingDialog,
 * whose result marks the returned tickets on the order's panel. The list is reloaded every time
 * the dialog is shown.
 */
public class ReturnTicketDialog extends JDialog implements TicketIncludeListener {

    /**
     * Every operationStarted in loadOrders is matched by operationEnd in both the success and the
     * failure callback, so the count returns to where it was.
     */
    private final CountedWaitingDialog countedWaitingDialog;
    /**
     * Panels kept across reloads by order id, so a reload only refreshes an order already shown.
     */
    @NotNull
    private final Map<Long, ReturnOrderPanel> orderPanelMap = new HashMap<>();
    /**
     * Tickets ticked for return, all from chosenPanel's order; chosenPanel is null when none is.
     */
    @NotNull
    private final List<CassaTicket> chosenTickets = new ArrayList<>();
    @Nullable
    private ReturnOrderPanel chosenPanel;

    public ReturnTicketDialog(Window owner, Dialog.ModalityType modalityType) {
        super(owner, modalityType);
        initComponents();
        countedWaitingDialog = new CountedWaitingDialog(new WaitingDialog(this, ModalityType.APPLICATION_MODAL));
    }

    @Override
    public void setVisible(boolean b) {
        // The load starts before super.setVisible, which does not return while a modal dialog
        // stays open. Every showing reloads the list, including a reopening after Close.
        if (b)
            loadOrders();
        super.setVisible(b);
    }

    private void loadOrders() {
        countedWaitingDialog.operationStarted();
        NetManager.getOrderPaidList(new GetOrderPaidListListener() {
            @Override
            public void onGetOrderPaidList(List<CassaOrder> orderList) {
                fillContentPanel(orderList);
                countedWaitingDialog.operationEnd();
            }

            @Override
            public void onGetOrderPaidListFailed(NetException e) {
                countedWaitingDialog.operationEnd();
                GUICommons.showErrorDialog(ReturnTicketDialog.this, "не удалось загрузить оплаченные заказы", e);
            }
        }, null, null);
        // The waiting dialog is application-modal and is shown only after the request has been
        // sent.
        countedWaitingDialog.show();
    }

    /**
     * Shows the orders in the order given. A known order gets the fresher data through setOrder;
     * orders no longer listed are dropped, and so is a choice made in one of them.
     */
    void fillContentPanel(@NotNull List<CassaOrder> orderList) {
        // The new map holds only the orders in this list. It replaces orderPanelMap below, so
        // panels of orders no longer listed are dropped.
        Map<Long, ReturnOrderPanel> panels = new HashMap<>();
        contentPanel.removeAll();
        for (CassaOrder order : orderList) {
            ReturnOrderPanel panel = orderPanelMap.get(order.getId());
            if (panel == null)
                panel = new ReturnOrderPanel(order, this);
            else
                panel.setOrder(order);
            panels.put(order.getId(), panel);
            contentPanel.add(panel);
        }
        // A choice held by a panel that was dropped can no longer be returned, so the choice is
        // cleared with it.
        if (chosenPanel != null && !panels.containsValue(chosenPanel)) {
            chosenPanel = null;
            chosenTickets.clear();
        }
        orderPanelMap.clear();
        orderPanelMap.putAll(panels);
        // The children were replaced while the dialog may be visible, so the layout and painting
        // are redone.
        validate();
        repaint();
    }

    @Override
    public boolean ticketIncluded(@NotNull ReturnOrderPanel pane, @NotNull CassaTicket ticket) {
        // Returning false refuses the tick, and the choice already held is kept.
        if (chosenPanel != null && chosenPanel != pane) {
            GUICommons.showMessageDialog(this, "Билеты возвращаются только из одного заказа. Снимите выбор в заказе №"
                    + chosenPanel.getOrder().getId());
            return false;
        }
        // The first accepted tick fixes the order. isChosen keeps a ticket from being listed
        // twice.
        chosenPanel = pane;
        if (!isChosen(ticket))
            chosenTickets.add(ticket);
        return true;
    }

    /**
     * Tickets are matched by id: after setOrder a panel may hand over another object of the same
     * ticket.
     */
    private boolean isChosen(@NotNull CassaTicket ticket) {
        for (CassaTicket chosen : chosenTickets)
            if (chosen.getId() == ticket.getId())
                return true;
        return false;
    }

    @Override
    public void ticketExcluded(@NotNull ReturnOrderPanel pane, @NotNull CassaTicket ticket) {
        // A panel other than chosenPanel never contributed tickets, so its unticks change nothing.
        if (pane != chosenPanel)
            return;
        chosenTickets.removeIf(chosen -> chosen.getId() == ticket.getId());
        // When the last ticket is unticked, the order is released and another order may be chosen.
        if (chosenTickets.isEmpty())
            chosenPanel = null;
    }

    private void returnButtonActionPerformed() {
        // Held in a local variable because refresh clears chosenPanel through ticketExcluded, and
        // the callback below needs the panel.
        ReturnOrderPanel panel = chosenPanel;
        if (panel == null || chosenTickets.isEmpty()) {
            GUICommons.showMessageDialog(this, "Выберите билеты для возврата");
            return;
        }
        CassaOrder order = panel.getOrder();
        PaymentMethod paymentMethod = PaymentMethod.valueOf(order.getPaymentMethod().getId());
        // A one-element array lets the callback set a flag that is read after the modal dialog
        // closes.
        boolean[] returned = {false};
        // refresh unticks the order's tickets, which empties chosenTickets through ticketExcluded
        ReturnAmountChoosingDialog amountDialog = new ReturnAmountChoosingDialog(this, ModalityType.APPLICATION_MODAL,
                new ArrayList<>(chosenTickets), paymentMethod, results -> {
                    // The flag is set only when the callback runs. Closing the dialog without it
                    // leaves the list unloaded.
                    returned[0] = true;
                    panel.refresh(results);
                });
        // The dialog is application-modal, so this call returns only once it is closed.
        amountDialog.setVisible(true);
        // The orders are fetched again so each panel's order carries the new ticket statuses.
        if (returned[0])
            loadOrders();
    }

    private void initComponents() {
        scrollPane = new JScrollPane();
        contentPanel = new JPanel();
        buttonBar = new JPanel();
        returnButton = new JButton();
        closeButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        setTitle("Возврат билетов");
        setMinimumSize(new Dimension(524, 684));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== contentPanel ========
        {
            contentPanel.setBackground(Color.white);
            contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
            contentPanel.setLayout(new VerticalLayout(5));
            scrollPane.setViewportView(contentPanel);
            // Sets 16 pixels per arrow or wheel step. The default step for a plain panel is 1
            // pixel.
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        }
        contentPane.add(scrollPane, BorderLayout.CENTER);

        //======== buttonBar ========
        {
            buttonBar.setBorder(new EmptyBorder(12, 12, 12, 12));
            buttonBar.setLayout(new GridBagLayout());
            ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
            ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

            //---- returnButton ----
            returnButton.setText("Вернуть");
            returnButton.addActionListener(e -> returnButtonActionPerformed());
            buttonBar.add(returnButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));

            //---- closeButton ----
            closeButton.setText("Закрыть");
            // Close only hides the dialog, and the panels stay in orderPanelMap for the next
            // showing.
            closeButton.addActionListener(e -> setVisible(false));
            buttonBar.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        contentPane.add(buttonBar, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JScrollPane scrollPane;
    private JPanel contentPanel;
    private JPanel buttonBar;
    private JButton returnButton;
    private JButton closeButton;
}
