/*
 * Starts the cash desk client and ties it to the server. main reads the arguments and may relaunch
 * the jar in a new JVM with a larger heap, passing "-restarted" so the child runs in place. The
 * constructor installs error and shutdown handlers, reads endpoint.properties, builds the network
 * pool into Env.net, then on the event thread redirects console output and opens the login frame.
 * That frame calls authComplete, which shows the newest unignored server message and opens the
 * main frame. Startup failures show a dialog and exit with status 1, 2 or 3 by stage.
 */
package client.cassa;

import client.cassa.frames.AuthFrame;
import client.cassa.frames.MainFrame;
import client.cassa.listeners.AuthFrameListener;
import client.cassa.net.NetPoolListener;
import client.cassa.utils.GUICommons;
import client.cassa.utils.Pref;
import client.component.ConsoleFrame;
import client.component.ScrollOptionPane;
import client.component.auth.AuthZone;
import client.component.auth.ZoneURI;
import client.component.menu.TextComponentMouseEventQueue;
import client.net2.DataConverter;
import client.net2.io.SerializationDataConverter;
import client.net2.jetty.JettyNetTransport;
import client.net2.listener.LatchNetListener;
import client.net2.listener.NetAdapter;
import client.net2.listener.mode.EventMode;
import client.net2.onenio.OneNioDataConverter;
import client.net2.service.TypedNetPool;
import client.net2.service.TypedNetService;
import client.utils.ConfigurationRO;
import client.utils.ConsoleOutputStream;
import client.utils.L10n;
import client.utils.Position;
import client.utils.Utils;

import com.sun.management.OperatingSystemMXBean;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.common.LoginUser;
import server.protocol2.common.UserMessage;
import server.protocol2.onenio.OneNioSerializer;

public final class TCassa implements AuthFrameListener {
    public TCassa(@Nullable String xmxParam, @NotNull AuthZone zone) {
        // Uncaught exceptions from any thread open an error dialog, except an
        // IllegalStateException with exactly this message, which is dropped.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if(e instanceof IllegalStateException && e.getMessage() != null && e.getMessage().equals("RunnableQueue not started or has exited"))
                return;
            GUICommons.showErrorDialog(null, e.getMessage(), e);
        });
        // The hook also runs on the System.exit calls in handleException.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
        // Only on Java 8 ("1.8.0_271"); later versions such as "17.0.15" or a plain "25" keep
        // their default.
        if(Utils.getJavaMajorVersion() == 8)
            System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
        // The catch block returns, so zoneURI is always assigned before the event-thread lambda
        // reads it.
        ZoneURI zoneURI;
        try {
            ConfigurationRO config = new ConfigurationRO(getClass().getResourceAsStream("/resources/endpoint.properties"));
            String preferencesRoot = config.getProperty("preferencesRoot");
            Env.zone = zone;
            Pref.setZone(zone, preferencesRoot);
            ZoneURI.Builder builder = new ZoneURI.Builder();
            for(AuthZone authZone : AuthZone.values())
                builder.addUris(authZone, config.getProperty(authZone.getUriProperty()).split("\\|"));
            zoneURI = builder.build();
            Env.platform = config.getProperty("platformName");
            final JettyNetTransport transport;
            // Java 8 below update 252 gets the no-argument transport; for example 1.8.0_251 takes
            // it, while 1.8.0_271 and 17 pass 60000.
            if(Utils.getJavaMajorVersion() == 8 && Utils.getJavaMinorVersion() < 252)
                transport = new JettyNetTransport();
            else
                transport = new JettyNetTransport(60000L);
            transport.setIdleTimeout(TimeUnit.MINUTES.toMillis(10L));
            transport.start();
            final DataConverter converter;
            // Java 24 and later use plain serialization; 23 and earlier use OneNio and must
            // initialize its serializer first.
            if(Utils.getJavaMajorVersion() > 23)
                converter = new SerializationDataConverter();
            else {
                converter = new OneNioDataConverter();
                OneNioSerializer.init(true);
            }
            // Requests default to a 20-second timeout and deliver their events through invokeLater
            // on the event thread.
            TypedNetService<Request, Response> netService = new TypedNetService.Builder<>(zoneURI.get(zone), transport, converter, Request.class, Response.class)
            .withDefaultTimeout(TimeUnit.SECONDS.toMillis(20L))
            .withDefaultEventMode(EventMode.EDT_INVOKE_LATER)
            .build();
            Env.net = new TypedNetPool<>(netService);
            Env.net.addPoolListener(new NetPoolListener(zoneURI));
        }
        catch(Exception e) {
            // Any configuration or network setup failure exits with status 1.
            handleException(e, 1);
            return;
        }
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new TextComponentMouseEventQueue());
        SwingUtilities.invokeLater(() -> {
            try {
                // A failed look-and-feel change is ignored and the current look and feel stays.
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            }
            catch(Exception ex) {}
            try {
                L10n.localize();
                Env.consoleFrame = new ConsoleFrame();
                ConsoleOutputStream.Appender appender = new ConsoleOutputStream.TextPaneAppender(Env.consoleFrame.getConsoleTextPane(), Env.consoleFrame.getRegularStyle(), Env.consoleFrame.getErrorStyle());
                ConsoleOutputStream stdout = new ConsoleOutputStream(System.out, appender, false);
                ConsoleOutputStream stderr = new ConsoleOutputStream(System.err, appender, true);
                // From here System.out and System.err go through ConsoleOutputStream wrappers
                // around the original streams, with the console frame's appender.
                System.setOut(new PrintStream(stdout, true, stdout.getEncoding()));
                System.setErr(new PrintStream(stderr, true, stderr.getEncoding()));
                System.out.println(Utils.getSystemInfo());
                if(xmxParam != null)
                    System.out.println(xmxParam);
                // This object is the login frame's listener, so authComplete runs when login
                // succeeds.
                new AuthFrame(zoneURI, this).setVisible(true);
            } catch(Exception e) {
                // A failure while building the console or login frame exits with status 2.
                handleException(e, 2);
            }
        });
    }

    @Override
    public void authComplete(@NotNull AuthZone zone, @NotNull LoginUser user, @Nullable UserMessage[] messages) {
        try {
            Env.loginUser = user;
            if(messages != null && messages.length > 0) {
                UUID eid = new UUID(116199826601898619L, -6557933737975266866L);
                String ignored = Pref.getIgnored();
                // The ignored preference is comma-separated UUIDs; an empty string gives an empty
                // set, and the fixed eid is dropped, so a message with that UUID is shown even if
                // saved as ignored.
                Set<UUID> ignoredSet = ignored.isEmpty() ? Collections.emptySet() : Arrays.stream(ignored.split(",")).map(UUID::fromString).filter(id -> !eid.equals(id)).collect(Collectors.toSet());
                // Walks from the last message back; with three messages and the last ignored,
                // messages[1] is shown.
                UserMessage message = IntStream.range(0, messages.length)
                .mapToObj(i -> messages[messages.length - 1 - i]).filter(m -> !ignoredSet.contains(m.getUuid()))
                .findFirst().orElse(null);
                if(message != null) {
                    String[] buttons = {"OK", "Больше не показывать"};
                    int res = ScrollOptionPane.showOptionDialog(null, message.getMessage(), "Сообщение", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0], Position.DEFAULT);
                    // The stream joins the old ignored set with the shown message, but it is saved
                    // only when the second button returns 1; eid stays out of the saved list.
                    Stream<UUID> stream = Stream.concat(ignoredSet.stream(), Stream.of(message.getUuid()));
                    if(res == 1)
                        Pref.setIgnored(stream.map(UUID::toString).collect(Collectors.joining(",")));
                }
            }
            // The main frame is built only after any message dialog is closed, and receives the
            // shared scheduled executor.
            Env.mainFrame = new MainFrame(Executors.scheduledExecutorService);
            ((MainFrame)Env.mainFrame).startWork();
        }
        catch(Exception e) {
            // A failure while handling login or opening the main frame exits with status 3.
            handleException(e, 3);
        }
    }

    private void shutdown() {
        // Executors are shut down first, before the network logout.
        Executors.finish();
        if(Env.net != null) {
            TypedNetService<Request, Response> service = Env.net.getService();
            // Logout is sent only when authorized, in STANDARD event mode rather than the pool's
            // EDT mode, and the hook blocks until the listener finishes.
            if(service.getAuthorization() != null) {
                LatchNetListener<Request, Response> listener = new LatchNetListener<>(new NetAdapter<>());
                Env.net.create("LOGOUT", Request.empty()).eventMode(EventMode.STANDARD).timeout(TimeUnit.SECONDS.toMillis(5L)).send(listener);
                listener.awaitUninterruptibly();
            }
            ((JettyNetTransport)service.getTransport()).tryStop();
        }
    }

    /**
     * Shows the stack trace dialog, then exits; this also starts the shutdown hook.
     */
    private void handleException(Exception e, int exitStatus) {
        GUICommons.showErrorStackTraceDialog(null, "не удалось запустить Кассу", e);
        System.exit(exitStatus);
    }

    public static void main(String[] args) {
        // Zone defaults to REAL; "-test" and "-restarted" match in any case, while "-Xmx" is
        // case-sensitive and the last such argument wins.
        AuthZone zone = AuthZone.REAL;
        boolean restarted = false;
        String xmxParam = null;
        for(String arg : args) {
            if(arg.equalsIgnoreCase("-test"))
                zone = AuthZone.TEST;
            if(arg.equalsIgnoreCase("-restarted"))
                restarted = true;
            if(arg.startsWith("-Xmx"))
                xmxParam = arg;
        }
        // Only on Java 8 update 261 and later is the client TLS protocol list set.
        if(Utils.getJavaMajorVersion() == 8 && Utils.getJavaMinorVersion() >= 261)
            System.setProperty("jdk.tls.client.protocols", "TLSv1.3,TLSv1.2");
        // A "-restarted" child never relaunches again; if restartApp returns false, the client
        // runs in this process instead.
        if(restarted)
            new TCassa(xmxParam, zone);
        else if(!restartApp(args))
            new TCassa(xmxParam, zone);
    }

    private static boolean restartApp(@NotNull String[] args) {
        try {
            // Builds the path to javaw under the running JVM's home.
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw";
            File currentJar = new File(TCassa.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Not running from a jar, for example from a class directory, so the client starts in
            // place.
            if(!currentJar.getName().endsWith(".jar"))
                return false;
            String xmx = "-Xmx1024M";
            // On a 64-bit JVM heap follows physical memory: 8 GB gives 6144M, 6 GB gives 4096M, 4
            // GB gives 2048M; a failed memory read leaves 0 and 2048M.
            if("64".equals(System.getProperty("sun.arch.data.model"))) {
                long memorySize = 0L;
                try {
                    memorySize = ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
                }
                catch(Exception e) {}
                long gb =  1024L * 1024L * 1024L;
                xmx = (memorySize > 7L * gb) ? "-Xmx6144M" : (memorySize > 5L * gb) ? "-Xmx4096M" : "-Xmx2048M";
            }
            ArrayList<String> command = new ArrayList<>();
            command.add(javaBin);
            command.add("-jar");
            command.add(xmx);
            command.add(currentJar.getPath());
            command.addAll(Arrays.asList(args));
            // The heap option also goes among the program arguments, where the child's main reads
            // it into xmxParam; "-restarted" stops a further relaunch.
            command.add(xmx);
            command.add("-restarted");
            // The child is started without waiting, and returning true means this process builds
            // no TCassa.
            new ProcessBuilder(command).start();
            return true;
        }
        catch(URISyntaxException | IOException e) {
            // If the jar location or the process launch fails, the trace is printed and the client
            // starts in place.
            e.printStackTrace();
            return false;
        }
    }
}
