// Stand-in for the app's server, which cannot be had: a small HTTP server on 127.0.0.1 (free port)
// that serves the app's API from the data files in stubs/server/data and from what each request
// sends. Server-relative *url values in the data are answered as URLs on this server, and any
// /images/ path gets a plain solid-colour PNG.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class AppServer {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    /** "METHOD /path" to handler; a key ending in "/" serves every path below it. */
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Request> lastRequests = new ConcurrentHashMap<>();
    private final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private volatile boolean maintenance;

    private AppServer(Path data) throws IOException {
        JsonObject homeTable = load(data.resolve("home_table.json"));
        JsonObject announcements = load(data.resolve("announcements.json"));
        routes.put("GET /api/v1/app/monst/home/table_contents", r -> json(200, withServerUrls(homeTable, r)));
        routes.put("GET /api/v1/app/monst/announcements", r -> json(200, withServerUrls(announcements, r)));
        routes.put("GET /images/", r -> png(r.path));
        Recruitments recruitments = new Recruitments(load(data.resolve("quests.json")), load(data.resolve("recruitments.json")));
        routes.put("POST /api/v1/check", r -> json(200, withServerUrls(recruitments.check(r.body), r)));
        routes.put("POST /api/v1/congestion", r -> json(200, recruitments.congestion(r.body)));
        routes.put("POST /api/v1/recruit", r -> json(200, recruitments.recruit(r.body)));
        routes.put("POST /api/v1/cancel", r -> json(200, recruitments.cancel(r.body)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on a free port with the data files under stubs/server/data of the project root. */
    public static AppServer start() {
        try {
            return new AppServer(Paths.get(System.getProperty("user.dir"), "stubs", "server", "data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start().baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** While on, every /api/ path answers 503 with {"maintenance":true}. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /** The next request to path answers status instead of its usual reply. */
    public void failNext(String path, int status) {
        failures.put(path, status);
    }

    /** The last request to path (no query), or null if none came. */
    public Request lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** How many requests to path (no query) came. */
    public int requestCount(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        lastRequests.put(request.path, request);
        requestCounts.merge(request.path, 1, Integer::sum);
        Integer failure = failures.remove(request.path);
        Reply reply;
        if (failure != null) {
            reply = json(failure, GSON.toJsonTree(new Status(failure)));
        } else if (maintenance && request.path.startsWith("/api/")) {
            reply = json(503, JsonParser.parseString("{\"maintenance\":true}"));
        } else {
            String key = request.method + " " + request.path;
            Handler handler = routes.get(key);
            for (int i = key.length(); handler == null && (i = key.lastIndexOf('/', i - 1)) >= 0; ) {
                handler = routes.get(key.substring(0, i + 1));
            }
            reply = handler == null ? json(404, GSON.toJsonTree(new Status(404))) : handler.handle(request);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private static JsonObject load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** A copy of data whose server-relative *url values point at the host the request reached. */
    private static JsonElement withServerUrls(JsonElement data, Request request) {
        return resolveUrls(data.deepCopy(), "http://" + request.header("Host"));
    }

    private static JsonElement resolveUrls(JsonElement element, String base) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                resolveUrls(child, base);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (entry.getKey().endsWith("url") && value.isJsonPrimitive() && value.getAsString().startsWith("/")) {
                    entry.setValue(new JsonPrimitive(base + value.getAsString()));
                } else {
                    resolveUrls(value, base);
                }
            }
        }
        return element;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** A 64x64 PNG of one colour, chosen from the path so that different images differ. */
    private static Reply png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((path.hashCode() & 0xFFFF) / 65536f, 0.4f, 0.9f));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Headers headers = new Headers();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers.putAll(exchange.getRequestHeaders());
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** First value of a header, by name in any case. */
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    interface Handler {
        Reply handle(Request request) throws IOException;
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Status {
        final int status;

        Status(int status) {
            this.status = status;
        }
    }
}
