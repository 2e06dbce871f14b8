/*
 * Keeps the login session alive by asking the server for a new token before the session ends.
 * scheduleRefresh builds an instance that records the session end and a refresh time ten minutes
 * earlier, but at least one minute from now. The instance registers itself as the single current
 * one and polls every 30 seconds through RefreshTask. Inside the window the task sends REFRESH. A
 * successful reply installs the new Bearer token and starts a new instance for the returned
 * session length. A failed reply or a missed session end clears the current instance and opens the
 * login dialog, and a network error retries after the delay.
 */
package client.cassa.utils;

import client.cassa.Env;
import client.cassa.dialogs.AuthDialog;
import client.net2.listener.NetAdapter;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetResultEvent;
import client.net2.listener.mode.EventMode;

import java.awt.Window;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.FocusManager;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.Request;
import server.protocol2.Response;

public class SessionRenewal {

    private final static AtomicReference<SessionRenewal> CURRENT = new AtomicReference<>();

    private static final Duration delay = Duration.ofSeconds(30);
    private static final Duration leadTime = Duration.ofMinutes(10);
    private static final Duration minTime = Duration.ofMinutes(1);
    @NotNull
    private final Instant endOfSession;
    @NotNull
    private final Instant refreshTime;
    @NotNull
    private final ScheduledExecutorService scheduler;

    private SessionRenewal(@NotNull Duration sessionTime, @NotNull ScheduledExecutorService scheduler) {
        Instant now = Instant.now();
        // Example: a 30-minute session refreshes after 20 minutes; a 5-minute session gives -5
        // minutes, which is raised to 1 minute.
        Duration refreshTime = sessionTime.minus(leadTime);
        this.endOfSession = now.plus(sessionTime);
        this.refreshTime = now.plus(refreshTime.compareTo(minTime) < 0
            ? minTime
            : refreshTime);
        this.scheduler = scheduler;
        // The first poll is queued before the uniqueness check, so it is already scheduled if the
        // check below throws.
        scheduleTask(new RefreshTask());
        // Only one instance can be current; calling scheduleRefresh while another is registered
        // throws IllegalStateException.
        if(!CURRENT.compareAndSet(null,this)) {
            throw new IllegalStateException("SessionRenewal already working");
        }
    }

    public static void scheduleRefresh(@NotNull Duration sessionTime, @NotNull ScheduledExecutorService scheduler) {
        new SessionRenewal(sessionTime, scheduler);
    }

    public static @Nullable SessionRenewal getCurrent() {
        return CURRENT.get();
    }

    private void scheduleTask(@NotNull RefreshTask task) {
        // Each poll is a one-shot schedule, and the task queues itself again only from the early
        // branch of run or from onError.
        scheduler.schedule(task, delay.getSeconds(), TimeUnit.SECONDS);
    }

    private class RefreshTask extends NetAdapter<Request, Response> implements Runnable {

        @Override
        public void run() {
            Instant now = Instant.now();
            if(now.isBefore(refreshTime)) { //Преждевременное выполнение, перепланируем
                scheduleTask(this);
            }
            else if(now.isAfter(endOfSession)) { //Опоздание, вся сессия грохнулась
                auth();
            }
            else { //Штатная рабоата подновляемся
                // The reply comes back to this same task through onResult or onError.
                Env.net.create("REFRESH", Request.empty())
                        .eventMode(EventMode.STANDARD)
                        .send(this);
            }
        }

        @Override
        public void onResult(@NotNull NetResultEvent<Request, Response> result) {
            if(!result.getResponse().isSuccess()) {
                auth(); //Что-то пошло не так
            }
            else { //Обновляем всё
                // A successful reply must carry an array with the token String at index 0 and the
                // new session Duration at index 1; any other shape fails the casts with
                // ClassCastException.
                Object[] data = (Object[]) result.getResponse().getData();
                String token = (String) data[0];
                Duration sessionTime = (Duration) data[1];
                Env.net.getService().setAuthorization("Bearer " + token);
                // CURRENT is cleared only while it still points to this instance, which lets the
                // next scheduleRefresh register without throwing.
                CURRENT.compareAndSet(SessionRenewal.this, null);
                scheduleRefresh(sessionTime, scheduler);
            }
        }

        @Override
        public void onError(@NotNull NetErrorEvent<Request, Response> error) {
            scheduleTask(this); //Повторим попытку позже
        }

        /**
         * Clears CURRENT unconditionally and schedules no new refresh. On the Swing thread it
         * shows the error over the active window, or over the main frame when no window is active,
         * and then opens AuthDialog with the same scheduler.
         */
        public void auth() {
            CURRENT.set(null);
            SwingUtilities.invokeLater(() -> {
                Window parent = FocusManager.getCurrentManager().getActiveWindow();
                if (parent == null) {
                    parent = Env.mainFrame;
                }
                JOptionPane.showMessageDialog(parent,
                    "Срок действия вашего сеанса истек, необходимо авторизоваться",
                    "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
                new AuthDialog(parent, scheduler).setVisible(true);
            });
        }
    }
}
