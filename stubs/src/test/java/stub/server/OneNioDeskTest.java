package stub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static stub.server.Desk.*;

import client.cassa.Env;
import client.cassa.frames.AuthFrame;
import client.cassa.net.NetException;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;
import client.component.auth.ZoneURI;
import client.net2.NetCommand;
import client.net2.listener.LatchNetListener;
import client.net2.listener.NetAdapter;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.listener.TypedNetPoolListener;
import client.net2.listener.mode.EventMode;
import client.net2.onenio.OneNioDataConverter;
import client.utils.Utils;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.protocol2.App;
import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.UserType;
import server.protocol2.cassa.CassaUser;
import server.protocol2.common.LoginUser;
import server.protocol2.onenio.OneNioSerializer;

/** The desk over one-nio (the converter TCassa takes up to Java 23): the login window's own AUTH, the session commands. */
class OneNioDeskTest {
    @BeforeAll
    static void start() throws Exception {
        assumeTrue(Utils.getJavaMajorVersion() <= 23);
        OneNioSerializer.init(true);
        Desk.start(new OneNioDataConverter());
        logIn();
    }

    @AfterAll
    static void stop() {
        if (Utils.getJavaMajorVersion() <= 23) Desk.stop();
    }

    @Test
    void logsInThroughAuthFrameRetryingWithTheServerTime() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        server.sales().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(2)));
        Pref.setZone(AuthZone.TEST, "bil24");
        Pref.setUser(new CassaUser(new CassaUser.Frontend(3001, "Касса на Тверской", "f3001-7c1d2e"), 77, ""));
        List<Boolean> auths = new CopyOnWriteArrayList<>();
        Env.net.addPoolListener(new TypedNetPoolListener<Request, Response>() {
            public void onState(NetCommand<Request, Response> c, NetEvent<Request, Response> e, NetState s) {
            }

            public void onResult(NetCommand<Request, Response> c, NetResultEvent<Request, Response> r) {
                if (c.getCommand().equals("AUTH")) auths.add(r.getResponse().isSuccess());
            }

            public void onError(NetCommand<Request, Response> c, NetErrorEvent<Request, Response> e) {
            }
        });
        ZoneURI zoneUri = zoneUri();
        byte[] key = key(PASSWORD);
        CompletableFuture<LoginUser> done = new CompletableFuture<>();
        try {
            SwingUtilities.invokeAndWait(() -> new AuthFrame(zoneUri, (zone, user, messages) -> done.complete(user))
                    .authLogin(AuthZone.TEST, AuthFrame.getAuthType(UserType.AGENT.getId()), LOGIN, key));
            assertEquals("Мария", done.get(20, TimeUnit.SECONDS).getName());
            assertEquals(Arrays.asList(false, true), auths, "refused for the clock 2 minutes off, then taken with the server's time");
            Env.actualWorkShift = (server.protocol2.cassa.CassaCashierWorkShift) initCassa()[2];
            assertEquals(3001, Env.cassaUser.getFrontend().getId());
        } finally {
            server.sales().setClock(Clock.systemDefaultZone());
            SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        }
    }

    @Test
    void resetsPasswordRefreshesAndLogsOut() throws Exception {
        assertEquals("Инструкция по восстановлению пароля отправлена на k***@example.ru", send("RESET_PASS", Request.empty()).getResponse().getData());
        String old = Env.net.getService().getAuthorization();
        Object[] refreshed = (Object[]) send("REFRESH", Request.empty()).getResponse().getData();
        assertEquals(Duration.ofMinutes(60), refreshed[1]);
        assertEquals(Sales.NO_SESSION, assertThrows(NetException.class, Desk::cityActions).getErrorForUser(), "the old token is gone");
        Env.net.getService().setAuthorization("Bearer " + refreshed[0]);
        assertEquals(2, cityActions().size());

        LatchNetListener<Request, Response> logout = new LatchNetListener<>(new NetAdapter<>());  // as TCassa.shutdown sends it
        Env.net.create("LOGOUT", Request.empty()).eventMode(EventMode.STANDARD).timeout(5000).send(logout);
        logout.awaitUninterruptibly();
        assertEquals(Sales.NO_SESSION, assertThrows(NetException.class, Desk::cityActions).getErrorForUser());

        Request.setDefHeader(App.CASSA, Locale.getDefault(), "2.5", 7932, "nobody", UserType.AGENT);
        assertEquals("Пользователь с логином «nobody» не найден", send("RESET_PASS", Request.empty()).getResponse().getErrorForUser());
        logIn();
    }
}
