/*
 * Drives the login panel with a listener that records what it is handed. The test switches the
 * zone once, types a password and clicks the login button. It then checks that the zone, the
 * chosen auth type, the login and a SHA-256 digest of the UTF-8 password arrive, and that
 * keep-login ends up set.
 */
package client.component.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

import static client.cassa.dialogs.DialogTestSupport.click;
import static client.cassa.dialogs.DialogTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthPanelTest {

    /** The stand-in server checks the TOTP against this key (stub.server.Seed makes it the same way). */
    @Test
    void loginHandsSha256OfThePasswordAsKeyInTheChosenZone() throws Exception {
        // Slots for the four authLogin arguments: zone, auth type, login and key; they stay null
        // if authLogin is never called.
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
        // A single zone switch from the panel's starting zone must land on TEST, as asserted
        // below.
        panel.changeZone();
        find(panel, JPasswordField.class).get(0).setText("Пароль1");
        click(panel, "Войти");

        assertEquals(AuthZone.TEST, got[0]);
        assertEquals(1, ((AuthType) got[1]).getId());
        assertEquals("kassir", got[2]);
        // The key must be the raw digest bytes of the password encoded as UTF-8, so Cyrillic
        // letters are hashed by their UTF-8 bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("Пароль1".getBytes(StandardCharsets.UTF_8)), (byte[]) got[3]);
        assertTrue(panel.isKeepLogin());
    }
}
