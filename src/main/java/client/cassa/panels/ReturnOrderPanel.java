package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.TicketIncludeListener;
import client.cassa.utils.CassaUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.reporter.TicketObj;

public class ReturnOrderPanel extends JPanel {

    /**
     * Panel for one order in the return dialog: a header checkbox that selects every returnable
     * ticket, then one checkbox and one ReturnTicketPanel per ticket. Both maps are keyed by
     * ticket id and filled once in the constructor, so later updates only reach tickets that were
     * present then.
     */
    public ReturnOrderPanel(@NotNull CassaOrder order, @NotNull TicketIncludeListener ticketIncludeListener) {
        super();
        this.order = order;
        this.ticketPanelMap = new HashMap<>();
        this.checkBoxMap = new HashMap<>();
        this.ticketIncludeListener = ticketIncludeListener;

        initComponents();

        orderNumber.setText("Заказ №" + order.getId());
        orderDate.setText("Оформлен " + order.getDate().atZone(Env.zoneId).toLocalDateTime().format(Env.eventDateTimeFormatter));

        // эсли все билеты возвращены, то заказ отображается задизэйбленным
        if (allTicketsReturned(order.getTicketList())) {
            orderCheckBox.setEnabled(false);
        }

        // влозжим актион листенер на orderCheckBox
        orderCheckBox.addItemListener( e -> {
            // Selecting the order offers each not-yet-returned ticket to the listener in list
            // order; the first refusal unselects every ticket checkbox and stops, so tickets
            // already accepted are excluded again through their own DESELECTED handlers.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // выделим все билеты
                boolean included = false;
                // идём по билетикам
                for (CassaTicket ticket : order.getTicketList()) {
                    // если билет возвращён, то просто идём дальше
                    if (CassaUtil.isTicketReturned(ticket)) continue;
                    // добавляем в список выбранных билетов
                    included = ticketIncludeListener.ticketIncluded(this, ticket);
                    // если оно вернул фолз, значит весь лист нужно очистить
                    if (!included) {
                        // чистим лист
                        clearCheckBoxes();
                        // Returning here leaves the order checkbox itself selected; clearing the
                        // ticket checkboxes unselects it only if some ticket checkbox was actually
                        // selected before, through the per-ticket handler's all-deselected check.
                        return;
                    }
                    // если всё ок, то отмечаем чекбокс билета
                    checkBoxMap.get(ticket.getId()).setSelected(true);
                }
            }
            else {
                // Deselecting the order drops every ticket from the return list by unchecking each
                // ticket checkbox, which fires ticketExcluded for those that were checked.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    // убираем все билеты из списка выбранных
                    clearCheckBoxes();
                }
            }
        });

        // заполним панель с билетиками
        fillTicketsPanel(this, order.getTicketList());

        // перепакуем это дело
        invalidate();
        // Relayout is requested because ticket rows are added after initComponents built the
        // header.
        repaint();
    }

    // сделать все чекбоксы невыделенными, убрать все билеты из списка выбранных
    private void clearCheckBoxes() {
        // Goes through the current order's ticket list, so after setOrder a ticket id missing from
        // the map would throw a NullPointerException here.
        for (CassaTicket ticket : this.order.getTicketList()) checkBoxMap.get(ticket.getId()).setSelected(false);
    }

    // если никакой чекбокс не выделен, то вернётся true
    private boolean isAllCheckBoxesDeselected() {
        for (CassaTicket ticket : order.getTicketList()) {
            if (checkBoxMap.get(ticket.getId()).isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list counts as all returned, so an order with no tickets gets a disabled order
     * checkbox.
     */
    private boolean allTicketsReturned(@NotNull List<CassaTicket> ticketList) {
        for (CassaTicket ticket : ticketList)
            if (!CassaUtil.isTicketReturned(ticket))
                return false;
        return true;
    }

    /**
     * Ticket rows start at 1 because row 0 holds the header; each row puts the checkbox in column
     * 0 and the ticket panel in column 1, which takes the spare width.
     */
    private void fillTicketsPanel(JPanel ticketsPanel, @NotNull List<CassaTicket> ticketList) {
        int row = 1;
        for (CassaTicket ticket : ticketList) {
            // создаём юизку, устанавливаем её в лист
            ReturnTicketPanel ticketPanel = new ReturnTicketPanel(ticket);
            ticketPanelMap.put(ticket.getId(), ticketPanel);
            // добавляем её в интерфейс
            ticketsPanel.add(ticketPanel, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
            // создаём чекбокс
            JCheckBox checkBox = new JCheckBox();
            checkBoxMap.put(ticket.getId(), checkBox);
            checkBox.setBackground(getBackground());
            // The per-ticket handler is where the listener decides: a refusal immediately unchecks
            // the box, which fires DESELECTED and so also calls ticketExcluded for the refused
            // ticket.
            checkBox.addItemListener( e -> {
                // закидываем возвращаемый лист заказа, возвращаем true, если это допустимые к возврату билеты
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    boolean included = ticketIncludeListener.ticketIncluded(this, ticket);
                    if (!included) {
                        // если вернулся фолз, то билет не подлежит возврату
                        checkBox.setSelected(false);
                    }
                }
                // если же чекбокс был отожмут, то нужно убрать билет из списка возврата
                else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    ticketIncludeListener.ticketExcluded(this, ticket);
                    // Unchecking the last selected ticket also unchecks the order checkbox, whose
                    // DESELECTED handler then clears every box again, which is harmless because
                    // all are already clear.
                    if (isAllCheckBoxesDeselected()) orderCheckBox.setSelected(false);
                }
            });
            ticketsPanel.add(checkBox, new GridBagConstraints(0, row++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // если билет возвращён, то ставим чекбикс в нерабочий режим
            if (CassaUtil.isTicketReturned(ticket)) checkBox.setEnabled(false);
        }
    }

    // пришёл более свежий заказ, дёргаем setOrder, тот ресетит всё, что нужно, проходясь по всем билетам
    public void setOrder(@NotNull CassaOrder order) {
        // Expects the new order to contain only ticket ids already shown; any other id gives a
        // null panel and a NullPointerException. Tickets that are no longer returned are not
        // re-enabled here, only newly returned ones are disabled.
        this.order = order;
        // проходимся по всем билетам
        for (CassaTicket ticket : order.getTicketList()) {
            // вытаскиваем соответствующую панельку, обновляем в ней инфу к событию, номер билета и статус
            ReturnTicketPanel returnTicketPanel = ticketPanelMap.get(ticket.getId());
            returnTicketPanel.setTicket(ticket);
            // вытаскиваем чекбокс
            JCheckBox checkBox = checkBoxMap.get(ticket.getId());
            // если билет возвращён
            if (CassaUtil.isTicketReturned(ticket)) {
                // если билет выделен, то нужно снять
                if (checkBox.isSelected()) checkBox.setSelected(false);
                // дизэйблим чекбокс
                checkBox.setEnabled(false);
            }
        }
        // если все билеты возвращены, то заказ отображаем задизэйбленным
        if (allTicketsReturned(order.getTicketList())) orderCheckBox.setEnabled(false);
    }

    // пришла инфа о билетах, нужно поставить соответствующий статус
    public void refresh(Map<Long, TicketObj.HolderStatus> idHolderStatusMap) {
        // проходимся по списку обновлялок
        for (Map.Entry<Long,ReturnTicketPanel> ticketPanelEntry : ticketPanelMap.entrySet()) {
            // Every selection is dropped regardless of status, so a refresh always leaves nothing
            // selected for return in this order.
            Long ticketId = ticketPanelEntry.getKey();
            // вытаскиваем из новой мапы статус билета
            TicketObj.HolderStatus holderStatus = idHolderStatusMap.get(ticketId);
            // возвращаем чекбокс в изночальный состояние
            JCheckBox checkBox = checkBoxMap.get(ticketId);
            if (checkBox.isSelected()) checkBox.setSelected(false);
            // вытаскиваем панельку билета
            ReturnTicketPanel ticketPanel = ticketPanelEntry.getValue();
            // обновляем её статус
            ticketPanel.setTicketStatus(holderStatus);
            // если билет возвращён
            if (CassaUtil.isTicketReturned(holderStatus)) {
                // дизэйблим чекбокс
                checkBox.setEnabled(false);
            }
        }
    }

    @NotNull
    public CassaOrder getOrder() {
        return order;
    }

    /**
     * Header layout: the order checkbox in column 0 and the title with number and date in column
     * 1. The texts set here are replaced in the constructor.
     */
    private void initComponents() {
        orderCheckBox = new JCheckBox();
        orderTitle = new JPanel();
        orderNumber = new JLabel();
        orderDate = new JLabel();

        setBackground(Color.white);
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0, 0.0, 1.0E-4};

        //---- orderCheckBox ----
        orderCheckBox.setBackground(Color.white);
        add(orderCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        //======== orderTitle ========
        {
            orderTitle.setBackground(Color.white);
            orderTitle.setLayout(new GridBagLayout());
            ((GridBagLayout)orderTitle.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)orderTitle.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
            ((GridBagLayout)orderTitle.getLayout()).columnWeights = new double[] {0.0, 1.0E-4};
            ((GridBagLayout)orderTitle.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};

            //---- orderNumber ----
            orderNumber.setText("\u0417\u0430\u043a\u0430\u0437 \u2116");
            orderNumber.setFont(new Font("Dialog", Font.PLAIN, 22));
            orderNumber.setBackground(Color.white);
            orderNumber.setForeground(new Color(50, 70, 160));
            orderTitle.add(orderNumber, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- orderDate ----
            orderDate.setText("\u041e\u0444\u043e\u0440\u043c\u043b\u0435\u043d 18.04.2018  12:53");
            orderDate.setFont(new Font("Dialog", Font.PLAIN, 11));
            orderDate.setBackground(Color.white);
            orderTitle.add(orderDate, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 1, 0, 0), 0, 0));
        }
        add(orderTitle, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    private JCheckBox orderCheckBox;
    private JPanel orderTitle;
    private JLabel orderNumber;
    private JLabel orderDate;

    @NotNull
    private CassaOrder order;
    @NotNull
    private final Map<Long, ReturnTicketPanel> ticketPanelMap;
    @NotNull
    private final Map<Long, JCheckBox> checkBoxMap;
    @NotNull private final TicketIncludeListener ticketIncludeListener;

}
