// Stand-in for the app's server, which cannot be had: a small HTTP server on 127.0.0.1 (free port)
// that serves the app's API from the data files in stubs/server/data and from what each request
// sends. Server-relative *url values in the data are answered as URLs on this server, and any
// /images/ path gets a plain solid-colour PNG.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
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
    private final JsonObject filterConditions;
    /** The recruitments from the data file and those recruited since; changed under this lock, read by Recruitments without it. */
    final List<Recruitment> recruitments = new CopyOnWriteArrayList<>();
    /** One quest key for each participant waiting for a match; guarded by this. */
    private final List<String> waiting = new ArrayList<>();
    private final List<JsonObject> abuseReports = new ArrayList<>();
    private volatile int matchingTimeoutSeconds;
    private boolean stopped;

    private AppServer(Path data) throws IOException {
        JsonObject homeTable = load(data.resolve("home_table.json"));
        JsonObject announcements = load(data.resolve("announcements.json"));
        routes.put("GET /api/v1/app/monst/home/table_contents", r -> json(200, withServerUrls(homeTable, r)));
        routes.put("GET /api/v1/app/monst/announcements", r -> json(200, withServerUrls(announcements, r)));
        routes.put("GET /images/", r -> png(r.path));
        Recruitments recruitments = new Recruitments(load(data.resolve("quests.json")), this);
        routes.put("POST /api/v1/check", r -> json(200, withServerUrls(recruitments.check(r.body), r)));
        routes.put("POST /api/v1/congestion", r -> json(200, recruitments.congestion(r.body)));
        routes.put("POST /api/v1/recruit", r -> json(200, recruitments.recruit(r.body)));
        routes.put("POST /api/v1/cancel", r -> json(200, recruitments.cancel(r.body)));
        JsonObject recruitList = load(data.resolve("recruit_list.json"));
        filterConditions = recruitList.getAsJsonObject("filter_conditions");
        matchingTimeoutSeconds = recruitList.get("timeout_seconds").getAsInt();
        for (JsonElement element : recruitList.getAsJsonArray("wanted_list")) {
            JsonObject item = element.getAsJsonObject();
            addRecruitment(item, item.remove("native_app_launch_url").getAsString(), item.remove("expire_seconds").getAsLong());
        }
        routes.put("GET /api/v1/recruit_list", this::recruitList);
        routes.put("POST /api/v1/participate", this::participate);
        routes.put("GET /api/v1/waiting", this::waiting);
        routes.put("POST /api/v1/abuse_report", this::abuseReport);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::serve);
        // Requests are served side by side: a participant polls the waiting count while its
        // participate request waits for a match.
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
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
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
    }

    /** Seconds a participant waits for a match before the answer that there is none. */
    public void setMatchingTimeout(int seconds) {
        matchingTimeoutSeconds = seconds;
    }

    /** Opens a recruitment for the list; a participant waiting for its quest may join it at once. */
    synchronized void addRecruitment(JsonObject item, String launchUrl, long expireSeconds) {
        recruitments.add(new Recruitment(item, launchUrl, System.currentTimeMillis() + expireSeconds * 1000));
        notifyAll();
    }

    /** The filter conditions and the recruitments still open: not full, cancelled or expired. */
    private synchronized Reply recruitList(Request request) {
        JsonArray wanted = new JsonArray();
        for (Recruitment recruitment : recruitments) {
            if (recruitment.isOpen()) {
                wanted.add(recruitment.item);
            }
        }
        JsonObject list = new JsonObject();
        list.add("filter_conditions", filterConditions);
        list.add("wanted_list", wanted);
        return json(200, withServerUrls(list, request));
    }

    /**
     * Joins the first open recruitment of the quest and tags sent, counting the participant and
     * closing it once full. With none open, the participant waits for one until the matching
     * timeout, and the answer is then a message that none was found.
     */
    private synchronized Reply participate(Request request) {
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
        JsonObject quest = body.getAsJsonObject("quest_info");
        String key = questKey(quest.get("quest_name").getAsString(), quest.get("subquest_name").getAsString(), join(body.getAsJsonObject("conditions").get("tags")));
        long deadline = System.currentTimeMillis() + matchingTimeoutSeconds * 1000L;
        JsonObject receipt = new JsonObject();
        waiting.add(key);
        try {
            for (long left = deadline - System.currentTimeMillis(); left > 0 && !stopped; left = deadline - System.currentTimeMillis()) {
                for (Recruitment recruitment : recruitments) {
                    if (recruitment.isOpen() && recruitment.key().equals(key)) {
                        int joined = recruitment.item.get("participation_number").getAsInt() + 1;
                        recruitment.item.addProperty("participation_number", joined);
                        recruitment.closed = joined >= recruitment.item.get("recruitment_number").getAsInt();
                        receipt.addProperty("status", 1);
                        receipt.addProperty("native_app_launch_url", recruitment.launchUrl);
                        return json(200, receipt);
                    }
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            waiting.remove(key);
        }
        receipt.addProperty("status", 0);
        receipt.addProperty("message", "参加できる募集が見つかりませんでした");
        return json(200, receipt);
    }

    /** How many participants wait for the quest and tags asked about, and the matching timeout. */
    private synchronized Reply waiting(Request request) {
        Map<String, String> query = new HashMap<>();
        for (String pair : request.query == null ? new String[0] : request.query.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("number_of_waiting", Collections.frequency(waiting, questKey(query.get("quest_info[quest_name]"), query.get("quest_info[subquest_name]"), query.get("conditions[tags][]"))));
        answer.addProperty("timeout_seconds", matchingTimeoutSeconds);
        return json(200, answer);
    }

    /** Records a report that names a known reason and the reported player's launch url. */
    private synchronized Reply abuseReport(Request request) {
        JsonObject report = JsonParser.parseString(request.body).getAsJsonObject();
        int reason = report.has("reason_id") ? report.get("reason_id").getAsInt() : 0;
        if (reason < 1 || reason > 4 || !report.has("violator_launch_url")) {
            return json(400, GSON.toJsonTree(new Status(400)));
        }
        abuseReports.add(report);
        return json(200, GSON.toJsonTree(new Status(1)));
    }

    private static String questKey(String questName, String subquestName, String tags) {
        return questName + "\n" + subquestName + "\n" + tags;
    }

    /** The tags of a JSON array joined with ",", as the waiting query sends them. */
    private static String join(JsonElement tags) {
        List<String> names = new ArrayList<>();
        if (tags != null && tags.isJsonArray()) {
            for (JsonElement tag : tags.getAsJsonArray()) {
                names.add(tag.getAsString());
            }
        }
        return String.join(",", names);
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

    /** A recruitment: its list item, and the launch url that a joining participant gets. */
    static final class Recruitment {
        final JsonObject item;
        final String launchUrl;
        final long expiresAt;
        volatile boolean closed;

        Recruitment(JsonObject item, String launchUrl, long expiresAt) {
            this.item = item;
            this.launchUrl = launchUrl;
            this.expiresAt = expiresAt;
        }

        boolean isOpen() {
            return !closed && System.currentTimeMillis() < expiresAt;
        }

        String key() {
            JsonObject quest = item.getAsJsonObject("quest_info");
            JsonObject conditions = item.getAsJsonObject("conditions");
            return questKey(quest.get("quest_name").getAsString(), quest.get("subquest_name").getAsString(), join(conditions == null ? null : conditions.get("tags")));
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
