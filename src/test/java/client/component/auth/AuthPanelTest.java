package client.component.auth;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthPanelTest {

    /** The stand-in server checks the TOTP against this key (/tmp/team/AUTHKEY.md). */
    @Test
    void loginHandsSha256OfThePasswordAsKeyInTheChosenZone() throws Exception {
        Object[] got = new Object[4];
        AuthPanel panel = new AuthPanel(new AuthResultListener() {
            @Override public void authLogin(AuthZone zone, AuthType authType, String login, byte[] key) {
                got[0] = zone; got[1] = authType; got[2] = login; got[3] = key;
            }
            @Override public void authReset(AuthZone zone, AuthType authType, String login) {}
            @Override public void authCancelled() {}
            @Override public void localeChanged(Locale locale) {}
        }, new AuthType[] {new AuthType(1, "Агент")});
        panel.setLogin("kassir");
        panel.changeZone();
        find(panel, JPasswordField.class, null).setText("Пароль1");
        find(panel, JButton.class, "Войти").doClick();

        assertEquals(AuthZone.TEST, got[0]);
        assertEquals(1, ((AuthType) got[1]).getId());
        assertEquals("kassir", got[2]);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("Пароль1".getBytes(StandardCharsets.UTF_8)), (byte[]) got[3]);
        assertTrue(panel.isKeepLogin());
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
