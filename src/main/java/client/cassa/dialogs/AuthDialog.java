/*
 * Runs the modal login step of the cash desk client. The constructor fills an AuthPanel from the
 * empty request header and the saved preferences, and the panel reports the user's actions back
 * through the AuthResultListener callbacks. A login turns the panel's key into a time-based
 * one-time code and sends it as an AUTH request, while a reset sends RESET_PASS; both replies come
 * back through the NetListener methods. A successful AUTH installs a bearer token, schedules
 * session renewal on the shared scheduler and disposes the dialog, and cancelling or closing the
 * window ends the process.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.frames.AuthFrame;
import client.cassa.utils.Pref;
import client.cassa.utils.SessionRenewal;
import client.component.auth.AuthPanel;
import client.component.auth.AuthResultListener;
import client.component.auth.AuthType;
import client.component.auth.AuthZone;
import client.net2.TOTPGenerator;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetListener;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.Request;
import server.protocol2.Response;

/**
 * Диалоговое окно авторизации
 */
public class AuthDialog extends JDialog implements AuthResultListener, NetListener<Request, Response> {

    /**
     * Панель авторизации
     */
    private AuthPanel authPanel;

    /**
     * Тип авторизации для диалога
     */
    private final @NotNull AuthType @NotNull [] authTypes;

    /**
     * Сохраненные параметры
     */
    private final @NotNull Pref pref;

    /**
     * Расписание
     */
    private final @NotNull ScheduledExecutorService scheduler;

    /**
     * Конструктор
     *
     * @param owner Владелец
     */
    public AuthDialog(final @Nullable Component owner, final @NotNull ScheduledExecutorService scheduler) {
        super();

        // The header of an empty request carries the user type and login; the user type id selects
        // the single auth type the panel offers.
        final Request.Header header = Request.empty().getHeader();
        authTypes = new AuthType[]{AuthFrame.getAuthType(header.getUserType().getId())};

        this.scheduler = scheduler;

        pref = Pref.getMainPref();
        initComponents();

        setTitle(AuthPanel.title);
        // Repeated mode shows the header login, and the flag is true only when a value is stored
        // under the "login" preference key.
        authPanel.setRepeatedMode(header.getLogin(), pref.get("login", null) != null);
        authPanel.setZone(Env.zone);

        // Packing before centring lets the location use the final size; with a null owner Swing
        // centres the dialog on the screen.
        pack();
        setLocationRelativeTo(owner);
        authPanel.setFocus();
    }

    /**
     * Reached from the window listener because the close operation is DO_NOTHING_ON_CLOSE, so
     * closing the dialog without logging in terminates the JVM instead of returning to the caller.
     */
    private void thisWindowClosing() {
        System.exit(0);
    }

    private void initComponents() {
        authPanel = new AuthPanel(this, authTypes);

        //======== this ========
        setIconImages(Env.frameIcons);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // The constructor replaces this title with AuthPanel.title after initComponents returns.
        setTitle("\u0410\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u044f");
        setResizable(false);
        // Because the dialog is modal, setVisible(true) blocks its caller until dispose() runs
        // after a successful AUTH reply or the process exits.
        setModal(true);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing();
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(authPanel, BorderLayout.CENTER);
    }

    @Override
    public void localeChanged(@Nullable Locale newLocale) {
    }

    @Override
    public void authCancelled() {
        System.exit(0);
    }

    @Override
    public void authReset(@NotNull AuthZone zone, @NotNull AuthType authType, @NotNull String login) {
        Env.net.create("RESET_PASS", Request.empty())
                .send(this);
    }

    @Override
    public void authLogin(@NotNull AuthZone zone, @NotNull AuthType authType, @NotNull String login, @NotNull byte[] key) {
        // The stored login is dropped before the request is sent, so it is forgotten even if this
        // login then fails.
        if (!authPanel.isKeepLogin()) {
            pref.remove("login");
        }

        sendAuth(zone, key, null);
    }

    /**
     * The tag keeps zone, key and timestamp so that onResult can retry or wipe the key; a null
     * timestamp marks a first attempt built from the local clock.
     */
    private void sendAuth(final @NotNull AuthZone zone, final @NotNull byte[] key, final @Nullable Instant timestamp) {
        byte[] totp = TOTPGenerator.generate(TOTPGenerator.Algorithm.HMAC_SHA256, key, timestamp != null ? timestamp : Instant.now());
        Env.net.create("AUTH", Request.data(totp))
                .tag(new Object[]{zone, key, timestamp})
                .send(this);
    }

    @Override
    public void onState(@NotNull NetEvent<Request, Response> event, @NotNull NetState state) {
        // Every network state change is passed to the panel's progress display.
        authPanel.setProgress(state);
    }

    @Override
    public void onResult(@NotNull NetResultEvent<Request, Response> result) {
        if (!result.getResponse().isSuccess()) {
            // Возможно, локальное время отличается от серверного, проверяем и повторяем запрос
            if (result.getCommand().equals("AUTH")) {
                // A failed AUTH is retried at most once, because objs[2] is null only on the first
                // try and the retry stores the server time there. Example: a local clock 45 s
                // ahead gives 45 > 30 and the code is rebuilt for the server time, while a 20 s
                // gap, or 30.9 s, which getSeconds truncates to 30, falls through to the error.
                final Instant serverTime = result.getTelemetry().getServerTime();
                Object[] objs = (Object[])result.getSource().getRequiredTag();
                if ((objs[2] == null) && (serverTime != null) && (Duration.between(serverTime, Instant.now()).abs().getSeconds() > 30)) {
                    sendAuth((AuthZone)objs[0], (byte[])objs[1], serverTime);
                    return;
                }
            }

            // Any other failure, including a second AUTH failure or a failed RESET_PASS,
            // re-enables the panel and shows the server's user-facing error.
            authPanel.reset();
            JOptionPane.showMessageDialog(this, result.getResponse().getErrorForUser(), "Ошибка", JOptionPane.ERROR_MESSAGE);

            return;
        }

        if (result.getCommand().equals("RESET_PASS")) {
            JOptionPane.showMessageDialog(this, result.getResponse().getData(), AuthPanel.resetTitle, JOptionPane.INFORMATION_MESSAGE);
            authPanel.reset();
        }

        if (result.getCommand().equals("AUTH")) {
            // Обнуляем ключ аутентификации
            Object[] objs = (Object[])result.getSource().getRequiredTag();
            byte[] key = (byte[])objs[1];
            Arrays.fill(key, (byte) 0);

            // Ответ содержит токен и длительность сессии
            objs = (Object[]) result.getResponse().getData();
            String token = (String) objs[0];
            Duration sessionTime = (Duration) objs[1];

            // The token is installed on the service before renewal is scheduled and the dialog is
            // disposed.
            Env.net.getService().setAuthorization("Bearer " + token);
            SessionRenewal.scheduleRefresh(sessionTime, scheduler);

            dispose();
        }
    }

    @Override
    public void onError(@NotNull NetErrorEvent<Request, Response> error) {
        // Transport failures get a fixed connection-error text instead of a server message, and
        // the panel is reset so the user can retry.
        authPanel.reset();
        JOptionPane.showMessageDialog(this, "Ошибка соединения с сервером", "Ошибка",
                JOptionPane.ERROR_MESSAGE);
    }
}
