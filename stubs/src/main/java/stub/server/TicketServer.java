/*
 * Stand-in for the ticket server the desk talks to (the real one cannot be had here). It listens on
 * localhost:8480 (endpoint.properties; the port can be changed with -Dstub.server.port) and follows
 * the wire rules of client.net2 (package-info): a command is a POST with X-Command, Authorization
 * and a Content-Type naming the converter (Java serialization or one-nio); the answer is a
 * server.protocol2.Response in the same converter with X-Command and X-Server-Time. Beside it,
 * plain GETs: /plan?event=ID gives the event's hall plan (SVG), /poster/ID.png a blank poster.
 * The state is kept in memory, seeded from stub/server/data.txt (see Sales and Seed).
 *
 * Start: java -cp stubs/target/stubs-1.0.jar:target/cassa-1.0-jar-with-dependencies.jar stub.server.TicketServer
 */
package stub.server;

import client.net2.DataConverter;
import client.net2.io.SerializationDataConverter;
import client.net2.onenio.OneNioDataConverter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.Request;
import server.protocol2.Response;
import server.protocol2.onenio.OneNioSerializer;

public final class TicketServer {
    private final HttpServer http;
    private final Sales sales;
    private final DataConverter serialization = new SerializationDataConverter();
    private final DataConverter oneNio = new OneNioDataConverter();

    /**
     * @param port 0 - any free port
     */
    public TicketServer(int port) throws IOException {
        OneNioSerializer.init(false);
        // without it each answer waits for the client's delayed ACK (about 40 ms)
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        Seed seed;
        try (InputStream in = TicketServer.class.getResourceAsStream("data.txt")) {
            seed = Seed.load(in, LocalDate.now());
        }
        sales = new Sales(seed, "http://localhost:" + getPort() + "/");
        http.createContext("/", this::exchange);
    }

    public static void main(String[] args) throws IOException {
        TicketServer server = new TicketServer(Integer.getInteger("stub.server.port", 8480));
        server.start();
        System.out.println("Ticket server stand-in: http://localhost:" + server.getPort() + "/ (seed: stub/server/data.txt in stubs/src/main/resources)");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    @NotNull
    Sales sales() {
        return sales;
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String command = ex.getRequestHeaders().getFirst("X-Command");
            if ("POST".equals(ex.getRequestMethod()) && command != null) {
                command(ex, command);
            } else if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/plan")) {
                byte[] plan = sales.plan(eventId(ex.getRequestURI().getQuery()));
                reply(ex, plan == null ? 404 : 200, "image/svg+xml; charset=UTF-8", plan);
            } else if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().matches("/poster/\\d+\\.png")) {
                reply(ex, 200, "image/png", Pictures.blankPng(120, 160));
            } else {
                reply(ex, 404, "text/plain; charset=UTF-8", null);
            }
        } finally {
            ex.close();
        }
    }

    private void command(HttpExchange ex, String command) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        DataConverter converter = oneNio.getContentType().equals(contentType) ? oneNio
                : serialization.getContentType().equals(contentType) ? serialization : null;
        if (converter == null) {
            reply(ex, 415, "text/plain; charset=UTF-8", ("Content-Type: " + contentType).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Request request;
        try {
            request = converter.fromBytes(readAll(ex.getRequestBody()), Request.class);
        } catch (IOException | RuntimeException e) {
            reply(ex, 400, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Response response = sales.handle(command, ex.getRequestHeaders().getFirst("Authorization"), request);
        System.out.println(command + (request.getHeader() == null ? "" : " [" + request.getHeader().getLogin() + "]") + ": "
                + (response.isSuccess() ? "ok" : response.getErrorForUser()));
        ex.getResponseHeaders().set("X-Command", command);
        ex.getResponseHeaders().set("X-Server-Time", String.valueOf(sales.now()));
        reply(ex, 200, contentType, converter.toBytes(response));
    }

    private static long eventId(@Nullable String query) {
        if (query != null)
            for (String parameter : query.split("&"))
                if (parameter.matches("event=\\d+")) return Long.parseLong(parameter.substring(6));
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String contentType, @Nullable byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
