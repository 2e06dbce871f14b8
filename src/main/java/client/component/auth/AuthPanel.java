/*
 * Builds the login form and turns its buttons and Enter keys into calls on an AuthResultListener.
 * Login passes the zone, the selected user type, the trimmed login and a SHA-256 key of the
 * password; reset passes the same without a key; cancel passes nothing. A sent request puts the
 * form in a busy state with input disabled, and the owner reports progress through setProgress and
 * calls reset to return to input. Setters fill the form from stored values, and repeated mode
 * fixes the login, type and zone.
 */
package client.component.auth;

import client.net2.listener.NetState;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Панель авторизации: зона (Alt+Z меняет её), тип пользователя, логин, пароль, "Запомнить логин",
 * "Забыли пароль?" и ход запроса. Пароль превращается в ключ (SHA-256 его байтов в UTF-8), который
 * отдаётся слушателю; сам пароль дальше панели не уходит.
 */
public class AuthPanel extends JPanel {
    public static final String title = "Авторизация";
    public static final String resetTitle = "Восстановление пароля";
    public static final String AGENT = "Агент";

    /**
     * Colour of the zone title while the test zone is selected; the real zone uses the panel's own
     * foreground.
     */
    private static final Color TEST_ZONE_COLOR = new Color(0xC00000);

    @NotNull
    private final AuthResultListener listener;
    @NotNull
    private AuthZone zone = AuthZone.REAL;
    /**
     * Repeated login of the same user (session expired): login, type and zone are fixed.
     */
    private boolean repeatedMode;

    private final JLabel zoneLabel = new JLabel("", SwingConstants.CENTER);
    private final JComboBox<AuthType> authTypeComboBox;
    private final JTextField loginField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JCheckBox keepLoginCheckBox = new JCheckBox("Запомнить логин");
    private final JButton forgotButton = new JButton("Забыли пароль?");
    private final JLabel statusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton loginButton = new JButton("Войти");
    private final JButton cancelButton = new JButton("Отмена");

    public AuthPanel(@NotNull AuthResultListener listener, @NotNull AuthType @NotNull [] authTypes) {
        super(new GridBagLayout());
        this.listener = listener;
        authTypeComboBox = new JComboBox<>(authTypes);
        // The type row is laid out only when there is more than one type. With a single type the
        // combo box is never shown but still supplies the selected type.
        initComponents(authTypes.length > 1);
        updateZone();
    }

    private void initComponents(boolean chooseAuthType) {
        setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        zoneLabel.setFont(zoneLabel.getFont().deriveFont(Font.BOLD));
        forgotButton.setBorderPainted(false);
        forgotButton.setContentAreaFilled(false);
        forgotButton.setFocusable(false);
        forgotButton.setMargin(new Insets(0, 0, 0, 0));
        forgotButton.setForeground(Color.BLUE);
        forgotButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        progressBar.setVisible(false);

        int row = 0;
        add(zoneLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        if (chooseAuthType) {
            addRow(row++, "Тип:", authTypeComboBox);
        }
        addRow(row++, "Логин:", loginField);
        addRow(row++, "Пароль:", passwordField);
        // The check box spans both columns anchored west, and the button sits in column 1 anchored
        // east, so the two share one row at its opposite ends.
        add(keepLoginCheckBox, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        add(forgotButton, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        add(statusLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        add(progressBar, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonPanel.add(loginButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        // Enter in the login field moves on to the password; Enter in the password field sends the
        // login.
        loginField.addActionListener(e -> passwordField.requestFocusInWindow());
        passwordField.addActionListener(e -> login());
        loginButton.addActionListener(e -> login());
        // setBusy never disables Cancel, so the user can leave while a request is running.
        cancelButton.addActionListener(e -> listener.authCancelled());
        forgotButton.addActionListener(e -> resetPassword());
    }

    private void addRow(int row, @NotNull String label, @NotNull JComponent component) {
        add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
        add(component, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    }

    @Override
    public void addNotify() {
        // The root pane exists only once the panel is placed in a window, so the default button is
        // set here; Enter then presses the login button anywhere in that window.
        super.addNotify();
        JRootPane rootPane = SwingUtilities.getRootPane(this);
        if (rootPane != null) {
            rootPane.setDefaultButton(loginButton);
        }
    }

    private void login() {
        // The checks run in order, login then password. The first empty one shows a warning and
        // gets the focus; a login of only spaces counts as empty after trim.
        String login = loginField.getText().trim();
        if (login.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Введите логин", title, JOptionPane.WARNING_MESSAGE);
            loginField.requestFocusInWindow();
            return;
        }
        char[] password = passwordField.getPassword();
        if (password.length == 0) {
            JOptionPane.showMessageDialog(this, "Введите пароль", title, JOptionPane.WARNING_MESSAGE);
            passwordField.requestFocusInWindow();
            return;
        }
        byte[] key = makeKey(password);
        // The char copy returned by getPassword is wiped as soon as the key exists; reset clears
        // the field's own text later.
        Arrays.fill(password, '\0');
        // The form stays busy until the owner calls reset, and changeZone refuses to act
        // meanwhile.
        setBusy(true, "Вход...");
        listener.authLogin(zone, getAuthType(), login, key);
    }

    private void resetPassword() {
        String login = loginField.getText().trim();
        if (login.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Введите логин, для которого нужно восстановить пароль", resetTitle, JOptionPane.WARNING_MESSAGE);
            loginField.requestFocusInWindow();
            return;
        }
        // Password reset needs only the login, so no key is made and the password field is left as
        // it is.
        setBusy(true, "Восстановление пароля...");
        listener.authReset(zone, getAuthType(), login);
    }

    /**
     * The login key: SHA-256 of the password's UTF-8 bytes (a new array each time, the caller may
     * wipe it).
     */
    @NotNull
    private static byte[] makeKey(@NotNull char[] password) {
        // The encoder returns a buffer whose limit marks the encoded bytes. The digest reads a
        // duplicate, so the original buffer's position is untouched.
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        try {
            // Every Java platform is required to provide SHA-256, so the exception is wrapped as
            // an unexpected state rather than declared.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes.duplicate());
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs whether hashing succeeded or failed, and wipes the whole backing array,
            // including any capacity past the limit.
            if (bytes.hasArray()) {
                Arrays.fill(bytes.array(), (byte) 0);
            }
        }
    }

    @NotNull
    private AuthType getAuthType() {
        // The combo box holds only the AuthType array given to the constructor, so the cast holds.
        // The first type stays selected until setAuthType picks another.
        return (AuthType) authTypeComboBox.getSelectedItem();
    }

    private void setBusy(boolean busy, @NotNull String status) {
        loginField.setEnabled(!busy);
        passwordField.setEnabled(!busy);
        // In repeated mode the type stays disabled even when the form is not busy.
        authTypeComboBox.setEnabled(!busy && !repeatedMode);
        keepLoginCheckBox.setEnabled(!busy);
        forgotButton.setEnabled(!busy);
        // changeZone reads whether loginButton is enabled as its busy flag.
        loginButton.setEnabled(!busy);
        statusLabel.setText(status);
        progressBar.setIndeterminate(busy);
        progressBar.setVisible(busy);
    }

    private void updateZone() {
        zoneLabel.setText(zone.getTitle());
        // Non-test zones fall back to the panel's foreground, which undoes the test colour when
        // the zone is switched back.
        zoneLabel.setForeground(zone == AuthZone.TEST ? TEST_ZONE_COLOR : getForeground());
    }

    /**
     * Shows the progress of the request sent after login or password reset.
     */
    public void setProgress(@NotNull NetState state) {
        // Only the status text changes, except that FAILED also stops the bar's animation. The
        // form stays disabled until reset, and a state not listed here changes nothing.
        switch (state) {
            case STARTED:
                statusLabel.setText("Соединение с сервером...");
                break;
            case COMPLETED:
                statusLabel.setText("Ответ получен");
                break;
            case FAILED:
                statusLabel.setText("Нет соединения с сервером");
                progressBar.setIndeterminate(false);
                break;
        }
    }

    /**
     * Back to input after a refusal or an error: the form is enabled again and the password cleared.
     */
    public void reset() {
        // A single space, as at start, keeps the status label one line high instead of empty.
        setBusy(false, " ");
        passwordField.setText("");
        setFocus();
    }

    public boolean isKeepLogin() {
        return keepLoginCheckBox.isSelected();
    }

    /**
     * Selects the user type by its id as stored in the preferences; null or an unknown id keeps
     * the first type.
     */
    public void setAuthType(@Nullable String authTypeId) {
        if (authTypeId == null) {
            return;
        }
        for (int i = 0; i < authTypeComboBox.getItemCount(); i++) {
            // Ids are compared as text, so id 3 matches the stored "3". The loop does not stop at
            // a match, so if two types share an id the later one ends up selected.
            if (String.valueOf(authTypeComboBox.getItemAt(i).getId()).equals(authTypeId)) {
                authTypeComboBox.setSelectedIndex(i);
            }
        }
    }

    /**
     * Fills in the stored login; a stored login means "keep login" was chosen.
     */
    public void setLogin(@Nullable String login) {
        // A null login empties the field and clears the check box.
        loginField.setText(login);
        keepLoginCheckBox.setSelected(login != null);
    }

    /**
     * Repeated login of the user whose session has ended: the login cannot be changed, nor can
     * the zone or the type.
     */
    public void setRepeatedMode(@Nullable String login, boolean keepLogin) {
        // Nothing turns repeatedMode off again, so for the life of the panel the type stays locked
        // and zone changes are refused.
        repeatedMode = true;
        loginField.setText(login);
        // The field is made non-editable rather than disabled, so setBusy can still enable it and
        // its text stays readable.
        loginField.setEditable(false);
        authTypeComboBox.setEnabled(false);
        keepLoginCheckBox.setSelected(keepLogin);
    }

    public void setZone(@NotNull AuthZone zone) {
        this.zone = zone;
        updateZone();
    }

    /**
     * Switches to the next zone (Alt+Z), unless a request is running or the login is repeated.
     */
    public void changeZone() {
        if (repeatedMode || !loginButton.isEnabled()) {
            return;
        }
        AuthZone[] zones = AuthZone.values();
        // Cycles through the zones by ordinal: REAL goes to TEST, and TEST wraps back to REAL.
        setZone(zones[(zone.ordinal() + 1) % zones.length]);
    }

    /**
     * Puts the focus into the login field when it is empty, otherwise into the password field.
     */
    public void setFocus() {
        // The focus request is deferred until the current event has been handled. The empty check
        // uses the untrimmed text, so a login of only spaces sends the focus to the password.
        SwingUtilities.invokeLater(() -> {
            if (loginField.getText().isEmpty()) {
                loginField.requestFocusInWindow();
            } else {
                passwordField.requestFocusInWindow();
            }
        });
    }
}
