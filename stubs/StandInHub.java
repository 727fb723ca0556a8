/*
 * Stand-in for a Selenium Grid hub and for an Appium server with its phone, which can't be had here.
 * It listens on localhost under /wd/hub, starts a local chromedriver (Debian's chromium-driver) and
 * hands each WebDriver request on to it, and its answer back. A new session keeps only what Chromium
 * accepts (so platformName and the other mobile capabilities are dropped) and gets the arguments that
 * headless Chromium needs here. Appium's client asks for elements with the id and name strategies,
 * which become CSS selectors, and reads attributes with the plain command, which the stand-in answers
 * as a phone's browser does: with the element's property of that name (an input's value) if it has one.
 *
 * Run from the repository root, with the build's classpath (for Selenium's JSON):
 *   java -cp "$(cat target/classpath.txt)" stubs/StandInHub.java 4444
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.json.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInHub {

    /** The capabilities a W3C session of chromedriver takes besides its own goog: ones. */
    private static final Set<String> CHROMIUM_CAPABILITIES = Set.of("browserName", "browserVersion",
            "acceptInsecureCerts", "pageLoadStrategy", "proxy", "setWindowRect", "timeouts",
            "strictFileInteractability", "unhandledPromptBehavior");
    private static final List<String> CHROMIUM_ARGUMENTS = List.of("--headless", "--no-sandbox", "--disable-gpu",
            "--disable-dev-shm-usage", "--no-first-run", "--disable-background-networking",
            "--disable-component-update", "--disable-sync");

    /** An element's attribute, which a phone's browser reads as the property of that name when there is one. */
    private static final Pattern ATTRIBUTE = Pattern.compile("(/session/[^/]+)/element/([^/]+)/attribute/([^/]+)");
    private static final String ATTRIBUTE_SCRIPT = "var value = arguments[0][arguments[1]];"
            + " return value != null && typeof value !== 'object' && typeof value !== 'function'"
            + " ? String(value) : arguments[0].getAttribute(arguments[1]);";
    private static final String ELEMENT_KEY = "element-6066-11e4-a52e-4f735466cecf";

    private final Json json = new Json();
    private final HttpClient client = HttpClient.newHttpClient();
    private final Process chromedriver;
    private final String driverUrl;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        StandInHub hub = new StandInHub(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(hub::stop));
        System.out.println("Stand-in hub on http://localhost:" + args[0] + "/wd/hub");
    }

    public StandInHub(int port) throws Exception {
        int driverPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            driverPort = socket.getLocalPort();
        }
        driverUrl = "http://localhost:" + driverPort;
        chromedriver = new ProcessBuilder("chromedriver", "--port=" + driverPort).inheritIO().start();
        for (int tries = 0; !isDriverUp(); tries++) {
            if (tries == 100)
                throw new IOException("chromedriver did not start");
            Thread.sleep(100);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/wd/hub", this::handOn);
        server.start();
    }

    public void stop() {
        server.stop(0);
        chromedriver.destroy();
    }

    private boolean isDriverUp() {
        try {
            return client.send(HttpRequest.newBuilder(URI.create(driverUrl + "/status")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private void handOn(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/wd/hub".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/session"))
            body = newSession(body);
        else if (path.endsWith("/element") || path.endsWith("/elements"))
            body = findElements(body);
        Matcher attribute = ATTRIBUTE.matcher(path);
        String method = exchange.getRequestMethod();
        if (attribute.matches()) {
            path = attribute.group(1) + "/execute/sync";
            method = "POST";
            body = json.toJson(Map.of("script", ATTRIBUTE_SCRIPT, "args",
                    List.of(Map.of(ELEMENT_KEY, attribute.group(2)), attribute.group(3))));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(driverUrl + path));
        if (method.equals("POST"))
            request.header("Content-Type", "application/json; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(body));
        else
            request.method(method, HttpRequest.BodyPublishers.noBody());
        try {
            HttpResponse<byte[]> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.statusCode(), answer.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exchange.sendResponseHeaders(500, -1);
        }
    }

    /**
     * Takes the W3C capabilities that the client always matches with, and those of its first match,
     * keeps what Chromium accepts, and adds the arguments it needs here to goog:chromeOptions.
     */
    @SuppressWarnings("unchecked")
    private String newSession(String body) {
        Map<String, Object> payload = json.toType(body, Json.MAP_TYPE);
        Map<String, Object> capabilities = (Map<String, Object>) payload.get("capabilities");
        Map<String, Object> requested = new HashMap<>((Map<String, Object>) capabilities.getOrDefault("alwaysMatch", Map.of()));
        List<Object> firstMatch = (List<Object>) capabilities.getOrDefault("firstMatch", List.of());
        if (!firstMatch.isEmpty())
            requested.putAll((Map<String, Object>) firstMatch.get(0));
        requested.keySet().removeIf(name -> !CHROMIUM_CAPABILITIES.contains(name) && !name.startsWith("goog:"));
        Map<String, Object> chromeOptions = new HashMap<>((Map<String, Object>) requested.getOrDefault("goog:chromeOptions", Map.of()));
        List<Object> arguments = new ArrayList<>((List<Object>) chromeOptions.getOrDefault("args", List.of()));
        arguments.addAll(CHROMIUM_ARGUMENTS);
        chromeOptions.put("args", arguments);
        requested.put("goog:chromeOptions", chromeOptions);
        return json.toJson(Map.of("capabilities", Map.of("alwaysMatch", requested)));
    }

    private String findElements(String body) {
        Map<String, Object> query = json.toType(body, Json.MAP_TYPE);
        String using = (String) query.get("using");
        if ("id".equals(using) || "name".equals(using)) {
            query.put("value", String.format("[%s=\"%s\"]", using, query.get("value").toString().replace("\"", "\\\"")));
            query.put("using", "css selector");
        }
        return json.toJson(query);
    }
}
