package stub.desk;

import client.cassa.Env;
import client.cassa.dialogs.FrontendChoosingDialog;
import client.cassa.frames.AuthFrame;
import client.cassa.utils.Pref;
import client.cassa.utils.SessionRenewal;
import client.component.auth.AuthZone;
import client.component.auth.ZoneURI;
import client.net2.io.SerializationDataConverter;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.time.Instant;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import server.protocol2.UserType;
import server.protocol2.cassa.CassaUser;
import stub.server.Desk;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static stub.desk.OrdersAndReturnJobsTest.await;
import static stub.desk.OrdersAndReturnJobsTest.awaitTrue;
import static stub.desk.OrdersAndReturnJobsTest.click;

/**
 * Logging in (job 2) against the ticket server stand-in: through the login window when the frontend
 * has to be chosen, and again as AuthDialog does it when the session has run out.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LoginJobTest {
    @BeforeAll
    static void start() throws Exception {
        Desk.start(new SerializationDataConverter());
    }

    @AfterAll
    static void stop() {
        Desk.stop();
    }

    @Test
    void loginSentBackFromTheFrontendChoiceCanBeRepeated() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // AuthFrame keeps the frontend under this root; a stored one the server no longer offers is asked again
        Pref.setZone(AuthZone.TEST, "bil24");
        CassaUser offered = new CassaUser(new CassaUser.Frontend(3001, "Касса на Тверской", "f3001-7c1d2e"), 77, "");
        Pref.setUser(new CassaUser(new CassaUser.Frontend(3001, "Касса на Тверской", "old-token"), 77, ""));
        SessionRenewal renewal = SessionRenewal.getCurrent();
        ZoneURI zoneUri = Desk.zoneUri();
        AuthFrame[] frame = new AuthFrame[1];
        try {
            SwingUtilities.invokeAndWait(() -> frame[0] = new AuthFrame(zoneUri, (zone, user, messages) -> fail("no frontend chosen")));
            for (int i = 0; i < 2; i++) {
                byte[] key = Desk.key(Desk.PASSWORD);
                SwingUtilities.invokeLater(() -> frame[0].authLogin(AuthZone.TEST, AuthFrame.getAuthType(UserType.AGENT.getId()), Desk.LOGIN, key));
                Window choice = await(w -> w instanceof FrontendChoosingDialog);
                SwingUtilities.invokeLater(() -> click(choice, "Отмена"));
                awaitTrue(() -> !choice.isShowing());
                assertSame(renewal, SessionRenewal.getCurrent(), "a login sent back to the form leaves no session renewal");
            }
        } finally {
            Pref.setUser(offered);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) w.dispose();
            });
        }
    }

    @Test
    void reLoginAfterTheSessionRanOutKeepsTheCashiersDesk() throws Exception {
        Desk.logIn();
        // AuthDialog takes the new token only; the frontend user stays the one of the first login
        Object[] data = (Object[]) Desk.auth(Desk.LOGIN, Desk.PASSWORD, Instant.now()).getData();
        Env.net.getService().setAuthorization("Bearer " + data[0]);
        assertNotNull(Desk.initCassa()[0]);
    }
}
