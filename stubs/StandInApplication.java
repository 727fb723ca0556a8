/*
 * Stand-in for a GeneXus web application, which can't be had here. It serves the plain HTML pages of
 * stubs/pages (shaped as GeneXus forms) on a port of localhost, answers their server events late, and
 * keeps protected.html behind HTTP basic authentication.
 *
 * Run from the repository root: java stubs/StandInApplication.java PORT [USER PASSWORD]
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInApplication {

    /** How long a server event takes before it answers. */
    static final long EVENT_DELAY_MILLIS = 600;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, args.length > 2 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
        System.out.println("Stand-in application on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port, String user, String password) throws IOException {
        Path pages = Paths.get("stubs", "pages");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serveFile(exchange, pages));
        server.createContext("/event", StandInApplication::answerEvent);
        server.createContext("/protected.html", exchange -> serveFile(exchange, pages))
                .setAuthenticator(new BasicAuthenticator("stand-in") {
                    @Override
                    public boolean checkCredentials(String u, String p) {
                        return user.equals(u) && password.equals(p);
                    }
                });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, Path pages) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Path file = pages.resolve(name.isEmpty() ? "index.html" : name).normalize();
        if (!file.startsWith(pages) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".js") ? "text/javascript" : "text/html; charset=utf-8", Files.readAllBytes(file));
    }

    /**
     * A server event: the page posts the customer's name and gets back, after a delay, the greeting
     * on the first line and the messages to show on the next ones.
     */
    private static void answerEvent(HttpExchange exchange) throws IOException {
        String name = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            Thread.sleep(EVENT_DELAY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String answer = "Hello, " + name + "!\nCustomer " + name + " confirmed\nGreeting sent";
        send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
