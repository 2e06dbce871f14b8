package stub.desk;

import client.cassa.Env;
import client.cassa.dialogs.ReturnAmountChoosingDialog;
import client.cassa.frames.CashPaymentDialog;
import client.cassa.frames.OrdersFrame;
import client.cassa.frames.PDFTicketsFrame;
import client.cassa.listeners.PaymentSuccessListener;
import client.cassa.model.PaymentMethod;
import client.cassa.panels.OrderPanel;
import client.cassa.pos.JacobLibrary;
import client.cassa.pos.common.ResultReciever;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.listener.OpenCashierShiftListener;
import client.cassa.pos.sberbank.PinPadSberbank;
import client.cassa.pos.sberbank.listener.PinPadPayListener;
import client.cassa.print.PrintStatus;
import client.cassa.print.TicketPrinting;
import client.cassa.utils.Pref;
import client.component.WaitingDialog;
import client.component.auth.AuthZone;
import client.net2.io.SerializationDataConverter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.reporter.TicketObj.HolderStatus;
import stub.server.Desk;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Payment (job 10), the orders history (job 11) and returns (job 12) through the desk's own
 * windows, against the ticket server stand-in and the device stand-ins in the test's own folder.
 * The windows are shown modeless or from invokeLater; the modal ones they open are driven and
 * closed from the test thread, never waited on.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OrdersAndReturnJobsTest {
    static final String ROOT = "cassa-orders-return-test";
    static final long STEP_SECONDS = 20;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Desk.start(new SerializationDataConverter());
        Desk.logIn();
        Desk.ensureShift();
        Env.fiscal = (CassaFiscal) Desk.initCassa()[6];
        Pref.setZone(AuthZone.TEST, ROOT);
        Pref.setUser(Env.cassaUser);
        TicketPrinting.resetInstance();
        System.setProperty("stub.devices.dir", dir.resolve("devices").toString());
        JacobLibrary.load();
        FiscalRegShtrihM.setComPort(1);
        FiscalRegShtrihM.setDepartment(1);
        FiscalRegShtrihM.setPasswordCashier("30");
        FiscalRegShtrihM.setPasswordAdmin("30");
        FiscalRegShtrihM.setCashierName("Иванова Мария");
        // loads MouseEvent while no window shows: the toolkit thread, handling the pointer crossing
        // a new window, waits for this class while it holds the lock the class's loading takes
        MouseEvent.getMaskForButton(MouseEvent.BUTTON1);
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        Desk.stop();
        drop(Preferences.userRoot().node(AuthZone.TEST.getPreferencesUserRootNode(ROOT)));
    }

    @Test
    void historyListsThePaidOrderAndReprintsItsTicketsToAFile() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        CassaOrder paid = Desk.sell(102L, 103L);
        Desk.reserveSeat(104, null, "1500.00", null, null);
        CassaOrder cancelled = Desk.createOrder("0", PaymentMethod.CASH.getId());
        Desk.cancelOrder(cancelled.getId());
        TicketPrinting.setSaveToFile(true);
        TicketPrinting.setThermoTemplateName(TicketPrinting.NO_BLANK);

        // shown as the menu item shows it: today's orders come by GET_ORDER_LIST
        SwingUtilities.invokeLater(() -> new OrdersFrame(LocalDate.now(), LocalDate.now(), Collections.emptyList()).setVisible(true));
        Window history = await(w -> w instanceof OrdersFrame && !find(w, OrderPanel.class).isEmpty());
        List<String> shown = onEdt(() -> texts(history));
        assertTrue(shown.contains("Заказ №" + paid.getId()), shown.toString());
        assertFalse(shown.contains("Заказ №" + cancelled.getId()), shown.toString());

        // a click on the order opens its tickets; "Печать билетов" saves them to the file chosen
        SwingUtilities.invokeLater(() -> {
            OrderPanel panel = find(history, OrderPanel.class).stream()
                    .filter(p -> texts(p).contains("Заказ №" + paid.getId())).findFirst().get();
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        });
        Window tickets = await(w -> w instanceof PDFTicketsFrame);
        SwingUtilities.invokeLater(() -> click(tickets, "Печать билетов"));
        // a name typed and then cancelled writes nothing and leaves the order unprinted
        File file = dir.resolve("reprint.pdf").toFile();
        Window dropped = await(w -> !find(w, JFileChooser.class).isEmpty());
        onEdt(() -> {
            JFileChooser chooser = find(dropped, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            chooser.cancelSelection();
            return null;
        });
        assertFalse(onEdt(file::exists));
        assertEquals(PrintStatus.NOTPRINTED, TicketPrinting.getOrderStatus(paid.getId()));
        SwingUtilities.invokeLater(() -> click(tickets, "Печать билетов"));
        Window save = await(w -> !find(w, JFileChooser.class).isEmpty());
        onEdt(() -> {
            JFileChooser chooser = find(save, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
        awaitTrue(() -> TicketPrinting.getOrderStatus(paid.getId()) == PrintStatus.PRINTED);
        try (PDDocument pdf = PDDocument.load(file)) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    void cardReturnRefundsOnThePinPadPrintsTheReturnCheckAndEndsTheWaiting() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // a card sale as the desk leaves it: paid on the pin pad, the register's shift open
        Desk.reserveSeat(101, null, "1500.00", null, null);
        CassaOrder order = Desk.createOrder("0", PaymentMethod.POS.getId());
        Desk.confirmOrder(order.getId(), PaymentMethod.POS.getId());
        CassaTicket ticket = Desk.order(order.getId()).getTicketList().get(0);
        CompletableFuture<Boolean> paid = new CompletableFuture<>();
        PinPadSberbank.pay(new PinPadPayListener() {
            public void savePayOperation(@NotNull ResultReciever<Boolean> reciever, boolean confirmPay, @NotNull String cheque) {
                reciever.setResult(confirmPay);
            }

            public void onSuccess() {
                paid.complete(true);
            }

            public void onError(@NotNull Exception e) {
                paid.completeExceptionally(e);
            }
        }, order.getId(), order.getTotalSum());
        assertTrue(paid.get(STEP_SECONDS, TimeUnit.SECONDS));
        CompletableFuture<Boolean> opened = new CompletableFuture<>();
        FiscalRegShtrihM.openCashierShift(new OpenCashierShiftListener() {
            public void onCashierShiftOpened() {
                opened.complete(true);
            }

            public void onError(@NotNull Exception e) {
                opened.completeExceptionally(e);
            }
        });
        assertTrue(opened.get(STEP_SECONDS, TimeUnit.SECONDS));
        Pref.setConnectedKKT(true);
        Pref.setConnectedTerminal(true);
        Env.kktReady = true;
        Env.posReady = true;

        CompletableFuture<Map<Long, HolderStatus>> returned = new CompletableFuture<>();
        ReturnAmountChoosingDialog dialog = onEdt(() -> new ReturnAmountChoosingDialog(new JFrame(), Dialog.ModalityType.APPLICATION_MODAL,
                Collections.singletonList(ticket), PaymentMethod.POS, returned::complete));
        // the dialog makes itself application-modal, so it is shown and clicked in separate events
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        SwingUtilities.invokeLater(() -> {
            click(dialog, "Стоимость с сер. сбором");
            click(dialog, "OK");
        });
        assertEquals(Collections.singletonMap(ticket.getId(), HolderStatus.REFUND), returned.get(STEP_SECONDS, TimeUnit.SECONDS));
        awaitTrue(() -> printed("kkt").contains("ВОЗВРАТ ПРИХОДА"));
        // the dialog closes and no waiting window is left over it once the check is printed
        awaitTrue(() -> !dialog.isShowing() && !showing(w -> w instanceof WaitingDialog));
        assertTrue(printed("pinpad").contains("ВОЗВРАТ ПОКУПКИ"), printed("pinpad"));
        assertTrue(printed("pinpad").contains("Сумма: " + ticket.getTotalSum() + " руб."), printed("pinpad"));
        assertTrue(printed("kkt").contains("БЕЗНАЛИЧНЫМИ =" + ticket.getTotalSum()), printed("kkt"));
        assertEquals(HolderStatus.REFUND, Desk.order(order.getId()).getTicketList().get(0).getStatus());
    }

    @ParameterizedTest
    @EnumSource(value = PaymentMethod.class, names = {"CASH", "POS"})
    void paymentWithTheRegisterNotReadyShowsTheCheckErrorAndEndsTheWaiting(PaymentMethod method) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Desk.reserveSeat(method == PaymentMethod.CASH ? 105 : 106, null, "1500.00", null, null);
        CassaOrder order = Desk.createOrder("0", method.getId());
        TicketPrinting.setSaveToFile(false);
        Pref.setConnectedKKT(true);
        Pref.setConnectedTerminal(true);
        Env.kktReady = false;
        Env.posReady = true;

        CashPaymentDialog dialog = pay(order, method, paidOrder -> {
        });
        Window message = await(w -> !find(w, JOptionPane.class).isEmpty());
        assertEquals("Произошла ошибка: не удалось распечатать чек, ККТ не готова к работе", find(message, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeLater(() -> click(message, "OK"));
        awaitTrue(() -> !showing(w -> w instanceof WaitingDialog) && find(dialog, JButton.class).stream().anyMatch(b -> b.getText().equals("Закрыть")));
        assertEquals(2, Desk.order(order.getId()).getStatus().getId());
    }

    @Test
    void paidOrderWhoseTicketsFailToLoadCanBeClosedAndIsReported() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Desk.reserveSeat(107, null, "1500.00", null, null);
        CassaOrder order = Desk.createOrder("0", PaymentMethod.CASH.getId());
        // a printer ready with a blank the server does not have
        TicketPrinting.setSaveToFile(true);
        TicketPrinting.setThermoTemplateName("Снятый бланк");
        Pref.setConnectedKKT(false);
        CompletableFuture<Long> reported = new CompletableFuture<>();

        CashPaymentDialog dialog = pay(order, PaymentMethod.CASH, reported::complete);
        Window message = await(w -> !find(w, JOptionPane.class).isEmpty());
        SwingUtilities.invokeLater(() -> click(message, "OK"));
        awaitTrue(() -> !message.isShowing());
        SwingUtilities.invokeLater(() -> mouseClick(dialog, "Закрыть"));
        assertEquals(order.getId(), reported.get(STEP_SECONDS, TimeUnit.SECONDS));
    }

    @Test
    void cashReturnWithTheRegisterNotReadyShowsTheCheckErrorAndEndsTheWaiting() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        CassaTicket ticket = Desk.sell(108L).getTicketList().get(0);
        Pref.setConnectedKKT(true);
        Env.kktReady = false;

        CompletableFuture<Map<Long, HolderStatus>> returned = new CompletableFuture<>();
        ReturnAmountChoosingDialog dialog = onEdt(() -> new ReturnAmountChoosingDialog(new JFrame(), Dialog.ModalityType.APPLICATION_MODAL,
                Collections.singletonList(ticket), PaymentMethod.CASH, returned::complete));
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        SwingUtilities.invokeLater(() -> {
            click(dialog, "Стоимость с сер. сбором");
            click(dialog, "OK");
        });
        assertEquals(Collections.singletonMap(ticket.getId(), HolderStatus.REFUND), returned.get(STEP_SECONDS, TimeUnit.SECONDS));
        Window message = await(w -> !find(w, JOptionPane.class).isEmpty());
        assertEquals("Произошла ошибка: не удалось распечатать чек, ККТ не готова к работе", find(message, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeLater(() -> click(message, "OK"));
        awaitTrue(() -> !dialog.isShowing() && !showing(w -> w instanceof WaitingDialog));
    }

    /** Shows the payment dialog for the order's whole sum and presses "Завершить". */
    static CashPaymentDialog pay(CassaOrder order, PaymentMethod method, PaymentSuccessListener listener) throws Exception {
        Env.cartCurrency = order.getCurrency();
        CashPaymentDialog dialog = onEdt(() -> new CashPaymentDialog(null, Dialog.ModalityType.MODELESS, order, method,
                order.getTotalSum(), order.getTotalSum(), listener));
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        SwingUtilities.invokeLater(() -> mouseClick(dialog, "Завершить"));
        return dialog;
    }

    /** A mouse click, for the payment dialog's buttons, which listen to the mouse. */
    static void mouseClick(Container c, String text) {
        JButton button = find(c, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
        button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    /** What the device stand-in printed so far, with plain line breaks. */
    static String printed(String device) throws Exception {
        Path file = dir.resolve("devices").resolve(device + ".txt");
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n") : "";
    }

    static <T> T onEdt(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<>(step);
        SwingUtilities.invokeLater(task);
        return task.get(STEP_SECONDS, TimeUnit.SECONDS);
    }

    static boolean showing(Predicate<Window> which) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && which.test(w)) return true;
        return false;
    }

    static Window await(Predicate<Window> which) throws Exception {
        for (long i = 0; i < STEP_SECONDS * 20; i++) {
            Window found = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && which.test(w)) return w;
                return null;
            });
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("window not shown");
    }

    static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (long i = 0; i < STEP_SECONDS * 20; i++) {
            if (onEdt(condition)) return;
            Thread.sleep(50);
        }
        fail("not reached in " + STEP_SECONDS + " s");
    }

    static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
        return found;
    }

    static List<String> texts(Component c) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : find(c, JLabel.class)) texts.add(label.getText());
        return texts;
    }

    static void click(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (text.equals(b.getText())) {
                b.doClick();
                return;
            }
        fail("no button " + text);
    }

    static void drop(Preferences node) throws Exception {
        for (String child : node.childrenNames()) drop(node.node(child));
        Preferences parent = node.parent();
        node.removeNode();
        parent.flush();
    }
}
