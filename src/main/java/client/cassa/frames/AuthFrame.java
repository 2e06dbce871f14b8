/*
 * Shows the login window, fills it from saved preferences and the current zone, and turns the
 * panel's callbacks into network requests whose results come back to onResult. authLogin saves the
 * preferences, sets the default request header, points Env.net at the chosen zone's URI, then
 * sends an AUTH request carrying a TOTP code computed from the key. The zone, key and timestamp
 * travel in the request tag, so onResult can retry once with the server's clock when the local
 * clock drifts, or finish the login. On success it installs the bearer token, picks a frontend
 * user from preferences or a modal dialog, and hands off through complete. A key dispatcher,
 * registered only while the window is open, handles Alt+Z and Ctrl+Alt+L.
 */
package client.cassa.frames;

import client.cassa.Env;
import client.cassa.Executors;
import client.cassa.dialogs.FrontendChoosingDialog;
import client.cassa.listeners.AuthFrameListener;
import client.cassa.svn.SvnRevision;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;
import client.cassa.utils.SessionRenewal;
import client.component.auth.AuthPanel;
import client.component.auth.AuthResultListener;
import client.component.auth.AuthType;
import client.component.auth.AuthZone;
import client.component.auth.ZoneURI;
import client.net2.TOTPGenerator;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetListener;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.App;
import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.UserType;
import server.protocol2.cassa.CassaUser;
import server.protocol2.common.LoginUser;
import server.protocol2.common.UserMessage;

public class AuthFrame extends JFrame implements AuthResultListener, NetListener<Request, Response> {

    // Components
    private AuthPanel authPanel;

    /**
     * Only one auth type is offered; the panel and getAuthType both read this array, so an id must
     * be listed here to be resolvable.
     */
    private static final AuthType[] AUTH_TYPES = new AuthType[] {
            new AuthType(UserType.AGENT.getId(), "Агент")
    };

    private @NotNull final Pref pref;
    private final AuthKeyEventDispatcher authKeyEventDispatcher = new AuthKeyEventDispatcher();

    private final @NotNull ZoneURI zoneURI;
    private final @NotNull AuthFrameListener listener;

    public AuthFrame(final @NotNull ZoneURI zoneURI, final @NotNull AuthFrameListener listener) {

        this.zoneURI = zoneURI;
        this.listener = listener;

        // initComponents creates authPanel, so it must run before any authPanel call below.
        initComponents();
        pref = Pref.getMainPref();
        // The saved login.type is the id string written by authLogin, or null when nothing has
        // been saved yet.
        authPanel.setAuthType(pref.get("login.type", null));
        authPanel.setLogin(pref.get("login", null));
        authPanel.setZone(Env.zone);

        pack();
        setLocationRelativeTo(null);
        authPanel.setFocus();
    }

    /**
     * Linear search by id; any id not in AUTH_TYPES, such as any id other than the agent's, ends
     * in IllegalArgumentException.
     */
    public static @NotNull AuthType getAuthType(final int authTypeId) {
        for (final AuthType authType : AUTH_TYPES) {
            if (authType.getId() == authTypeId) {
                return authType;
            }
        }
        throw new IllegalArgumentException();
    }

    private void thisWindowOpened(WindowEvent e) {
        // The dispatcher is global to the focus manager, so it is added only while this window is
        // open and removed again when it closes.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(authKeyEventDispatcher);
    }

    private void thisWindowClosed(WindowEvent e) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(authKeyEventDispatcher);
    }

    private void initComponents() {
        authPanel = new AuthPanel(this, AUTH_TYPES);

        setIconImages(Env.frameIcons);
        // Closing the login window ends the whole program, the same as authCancelled.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Авторизация");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                thisWindowClosed(e);
            }
            public void windowOpened(WindowEvent e) {
                thisWindowOpened(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(authPanel, BorderLayout.CENTER);
    }

    // AUTH EVENT SOURCE LISTENER //////////////////////////////////////////////////////////////////////////////////////

    private void changeZone(final @NotNull AuthZone zone) {
        // Env.zone is updated even when the URI stays the same.
        Env.zone = zone;
        final URI newUri = zoneURI.get(zone);
        // When the zone maps to the URI already in use, the existing net object is kept; otherwise
        // it is replaced by a duplicate built with the new URI.
        if (Env.net.getService().getUri().equals(newUri)) {
            return;
        }
        Env.net = Env.net.duplicate(Env.net.getService().newBuilder().withUri(newUri).build());
    }

    @Override
    public void localeChanged(final @Nullable Locale locale) {

    }

    @Override
    public void authCancelled() {
        System.exit(0);
    }

    @Override
    public void authReset(final @NotNull AuthZone zone, final @NotNull AuthType authType, final @NotNull String login) {
        // The default header must be set before the request is created so it carries this login
        // and the user type derived from the auth type id.
        Request.setDefHeader(App.CASSA, Locale.getDefault(), Env.ver, SvnRevision.SVN_REV, login, UserType.getUserType(authType.getId()));
        changeZone(zone);
        Env.net.create("RESET_PASS", Request.empty()).send(this);
    }

    @Override
    public void authLogin(final @NotNull AuthZone zone, final @NotNull AuthType authType, final @NotNull String login, final @NotNull byte[] key) {
        // The login is remembered only when the keep option is on, while the auth type is always
        // saved.
        if (authPanel.isKeepLogin()) {
            pref.put("login", login);
        } else {
            pref.remove("login");
        }
        pref.put("login.type", String.valueOf(authType.getId()));
        Request.setDefHeader(App.CASSA, Locale.getDefault(), Env.ver, SvnRevision.SVN_REV, login, UserType.getUserType(authType.getId()));
        changeZone(zone);
        // A null timestamp marks the first attempt and means the local clock is used.
        sendAuth(zone, key, null);
    }

    private void sendAuth(final @NotNull AuthZone zone, final @NotNull byte[] key, final @Nullable Instant timestamp) {
        final byte[] totp = TOTPGenerator.generate(TOTPGenerator.Algorithm.HMAC_SHA256, key, timestamp != null ? timestamp : Instant.now());
        // The tag is read back by index in onResult: 0 is the zone, 1 the key, 2 the timestamp.
        Env.net.create("AUTH", Request.data(totp))
                .tag(new Object[]{zone, key, timestamp})
                .send(this);
    }

    // NetListener: interface implementation ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onState(final @NotNull NetEvent<Request, Response> event, final @NotNull NetState state) {
        authPanel.setProgress(state);
    }

    @Override
    public void onResult(final @NotNull NetResultEvent<Request, Response> result) {
        if (!result.getResponse().isSuccess()) {
            if (result.getCommand().equals("AUTH")) {
                final Instant serverTime = result.getTelemetry().getServerTime();
                final Object[] tag = (Object[]) result.getSource().getRequiredTag();
                // first try to resolve time synchronization problem
                if ((tag[2] == null) && (serverTime != null) && (Duration.between(serverTime, Instant.now()).abs().getSeconds() > 30)) {
                    sendAuth((AuthZone) tag[0], (byte[]) tag[1], serverTime);
                    return;
                }
            }
            // Any other failure, including a failed RESET_PASS, returns the form to input and
            // shows the server's user-facing error.
            authPanel.reset();
            JOptionPane.showMessageDialog(this, result.getResponse().getErrorForUser(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A successful password reset shows the server's data as a message and returns the form to
        // input.
        if (result.getCommand().equals("RESET_PASS")) {
            JOptionPane.showMessageDialog(this, result.getResponse().getData(),
                    "Восстановление пароля", JOptionPane.INFORMATION_MESSAGE);
            authPanel.reset();
        }

        if (result.getCommand().equals("AUTH")) {
            final Object[] tag = (Object[]) result.getSource().getRequiredTag();
            final AuthZone zone = (AuthZone) tag[0];
            final byte[] key = (byte[]) tag[1];
            // The tag holds the same array the panel passed in, so the key bytes are overwritten
            // once the login has succeeded.
            Arrays.fill(key, (byte) 0);

            // The response data is positional: token, session duration, user, messages, then the
            // frontend user list.
            final Object[] data = (Object[]) result.getResponse().getData();
            final String token = (String) data[0];
            final Duration sessionTime = (Duration) data[1];
            final LoginUser user = (LoginUser) data[2];
            final UserMessage[] messages = (UserMessage[]) data[3];
            @SuppressWarnings("unchecked")
            final List<CassaUser> frontendUserList = (List<CassaUser>) data[4];

            // The bearer token is installed on the shared service so every later request is
            // authorised.
            Env.net.getService().setAuthorization("Bearer " + token);

            // With no frontend the login goes back to the form without calling complete, so no
            // session renewal is scheduled.
            if (frontendUserList.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Интерфейс не найден", "Ошибка", JOptionPane.ERROR_MESSAGE);
                authPanel.reset();
                return;
            }

            Env.frontendUserList = frontendUserList;
            Pref.setZone(Env.zone, "bil24");
            // A null result means no saved frontend user fits, and the user is asked to choose
            // one.
            Env.cassaUser = Pref.getProperCassaUser(frontendUserList);
            if (Env.cassaUser == null) {
                // The application-modal dialog blocks here; choosing a frontend calls complete,
                // cancelling resets the form.
                final FrontendChoosingDialog fDialog = new FrontendChoosingDialog(this, Dialog.ModalityType.APPLICATION_MODAL, frontendUserList,
                    new IDo() {
                        @Override public void success() { complete(zone, user, messages, sessionTime); }
                        @Override public void fail() { authPanel.reset(); }
                    });
                fDialog.setVisible(true);
            } else {
                Pref.setUser(Env.cassaUser);
                complete(zone, user, messages, sessionTime);
            }
        }
    }

    /**
     * Notify the listener before dispose, so the next window exists before this frame goes away.
     * The session is renewed only for the login that completes: a login sent back to the form (no
     * frontend, or its choice cancelled) must leave no renewal behind, since a second one throws.
     */
    private void complete(final AuthZone zone, final LoginUser user, final @Nullable UserMessage[] messages,
                          final @NotNull Duration sessionTime) {
        SessionRenewal.scheduleRefresh(sessionTime, Executors.scheduledExecutorService);
        listener.authComplete(zone, user, messages);
        dispose();
    }

    @Override
    public void onError(final @NotNull NetErrorEvent<Request, Response> error) {
        // The form is reset before the blocking dialog; the returned index 1 is the second button,
        // which opens the console.
        authPanel.reset();
        final String[] buttons = { "OK", "Подробнее..."};
        int res = JOptionPane.showOptionDialog(this, "Ошибка соединения с сервером", "Ошибка",
                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[0]);
        if (res == 1) {
            Env.consoleFrame.setVisible(true);
        }
    }

    // Components: KeyEventDispatcher //////////////////////////////////////////////////////////////////////////////////

    private class AuthKeyEventDispatcher implements KeyEventDispatcher {

        @Override
        public boolean dispatchKeyEvent(final @NotNull KeyEvent e) {
            // Only key presses are checked, so releases and typed events never trigger a shortcut.
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                if (e.getKeyCode() == KeyEvent.VK_Z && e.isAltDown()) {
                    authPanel.changeZone();
                }
                if (e.getKeyCode() == KeyEvent.VK_L && e.isAltDown() && e.isControlDown()) {
                    try {
                        // Switches to the system look and feel and repacks this frame; any failure
                        // is ignored and the current look stays.
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                        SwingUtilities.updateComponentTreeUI(AuthFrame.this);
                        pack();
                    } catch (final Exception ignored) {
                    }
                }
            }
            // Returning false lets every key event continue to the focused component, shortcuts
            // included.
            return false;
        }
    }
}
