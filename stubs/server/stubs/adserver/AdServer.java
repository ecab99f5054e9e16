// Stand-in for the ad SDK's ad server, which cannot be had: a small HTTP server on 127.0.0.1 (free
// port). It serves the ad list and the ad checks from the apps and creatives in
// stubs/server/addata (apps.json, creatives/*.json) and their media (media/, whole or from the
// byte a Range header asks for), answering from what each request sends, and records every beacon, error beacon and error report it receives.
package stubs.adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdServer {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final Path data;
    /** App id to its media config ("mcfg"), slot weights ("ss") and creatives ("ads"). */
    private final Map<String, JsonObject> apps = new HashMap<>();
    private final Map<String, List<Request>> received = new ConcurrentHashMap<>();
    private final Map<String, int[]> failures = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    private AdServer(Path data) throws IOException {
        this.data = data;
        for (Map.Entry<String, JsonElement> app : load(data.resolve("apps.json")).entrySet()) {
            JsonObject config = app.getValue().getAsJsonObject();
            JsonArray creatives = new JsonArray();
            for (JsonElement name : config.getAsJsonArray("ads")) {
                creatives.add(load(data.resolve("creatives").resolve(name.getAsString())));
            }
            config.add("ads", creatives);
            apps.put(app.getKey(), config);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on a free port with the data under stubs/server/addata of the project root. */
    public static AdServer start() {
        try {
            return new AdServer(Paths.get(System.getProperty("user.dir"), "stubs", "server", "addata"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The next times requests to path answer status with an empty body. */
    public void failNext(String path, int status, int times) {
        failures.put(path, new int[]{status, times});
    }

    /** Requests to path are answered only once the latch is counted down (at most 20 s later). */
    public CountDownLatch hold(String path) {
        CountDownLatch latch = new CountDownLatch(1);
        holds.put(path, latch);
        return latch;
    }

    /** The requests to path received so far, oldest first. */
    public List<Request> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** Waits up to 10 s for count requests to path, and returns those received. */
    public List<Request> await(String path, int count) throws InterruptedException {
        for (int i = 0; i < 200 && received(path).size() < count; i++) {
            Thread.sleep(50);
        }
        return received(path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        received.computeIfAbsent(request.path, p -> new CopyOnWriteArrayList<>()).add(request);
        int status = 200;
        byte[] body = new byte[0];
        CountDownLatch hold = holds.get(request.path);
        if (hold != null) {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        int[] failure = failures.get(request.path);
        if (failure != null && failure[1]-- > 0) {
            status = failure[0];
        } else if (request.path.equals("/ad/list")) {
            JsonObject app = apps.get(request.param("ap"));
            status = app == null ? 403 : 200;
            body = app == null ? body : adList(app, request);
        } else if (request.path.equals("/ad/check")) {
            JsonObject app = apps.get(request.param("ap"));
            status = app == null ? 403 : 200;
            body = app == null ? body : adCheck(app, request);
        } else if (request.path.startsWith("/media/")) {
            Path file = data.resolve("media").resolve(request.path.substring("/media/".length()));
            status = Files.isRegularFile(file) ? 200 : 404;
            body = status == 200 ? Files.readAllBytes(file) : body;
            if (status == 200 && request.range != null) {
                int from = Integer.parseInt(request.range.replaceAll("bytes=(\\d+)-.*", "$1"));
                status = from < body.length ? 206 : 416;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + (status == 206 ? from + "-" + (body.length - 1) : "*") + "/" + body.length);
                body = Arrays.copyOfRange(body, Math.min(from, body.length), body.length);
            }
        } else if (!request.path.startsWith("/ad/") && !request.path.startsWith("/track/") && !request.path.equals("/ander")) {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The app's creatives the SDK has not cached, a delete for each cached creative the app no
     * longer lists, the weights and the media config; an empty body when the app has no creative.
     */
    private byte[] adList(JsonObject app, Request request) {
        JsonArray creatives = app.getAsJsonArray("ads");
        if (creatives.size() == 0) {
            return new byte[0];
        }
        List<String> cached = request.keys();
        JsonArray ads = new JsonArray();
        List<String> listed = new ArrayList<>();
        for (JsonElement creative : creatives) {
            listed.add(key(creative.getAsJsonObject()));
            if (!cached.contains(key(creative.getAsJsonObject()))) {
                ads.add(withServerUrls(creative, request));
            }
        }
        JsonArray operations = new JsonArray();
        for (String key : cached) {
            if (!listed.contains(key)) {
                String[] parts = key.split(":");
                JsonObject delete = new JsonObject();
                delete.addProperty("a", parts[0]);
                delete.addProperty("av", Integer.parseInt(parts[1]));
                delete.addProperty("c", Integer.parseInt(parts[2]));
                delete.addProperty("t", 2);
                operations.add(delete);
            }
        }
        JsonObject list = new JsonObject();
        list.add("ads", ads);
        list.add("cc", operations);
        list.add("ss", app.has("ss") ? app.get("ss") : new JsonArray());
        list.add("mcfg", app.get("mcfg"));
        return GSON.toJson(list).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * For a checked slot: the first of the app's creatives for the slot that the SDK can play
     * from its cache (t 1), else a fresh one (t 0), else none (t 2).
     */
    private byte[] adCheck(JsonObject app, Request request) {
        String slot = request.param("sl");
        List<String> candidates = request.keys();
        JsonObject fresh = null;
        JsonObject answer = new JsonObject();
        for (JsonElement element : app.getAsJsonArray("ads")) {
            JsonObject creative = element.getAsJsonObject();
            if (!forSlot(creative, slot)) {
                continue;
            }
            if (candidates.contains(key(creative))) {
                answer.addProperty("t", 1);
                for (String name : new String[]{"a", "av", "c"}) {
                    answer.add(name, creative.get(name));
                }
                return GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
            fresh = fresh == null ? creative : fresh;
        }
        answer.addProperty("t", fresh == null ? 2 : 0);
        if (fresh != null) {
            answer.add("ad", withServerUrls(fresh, request));
        }
        return GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static boolean forSlot(JsonObject creative, String slot) {
        for (JsonElement config : creative.getAsJsonArray("cfg")) {
            if (config.getAsJsonObject().getAsJsonArray("s").contains(new JsonPrimitive(slot))) {
                return true;
            }
        }
        return false;
    }

    private static String key(JsonObject creative) {
        return creative.get("a").getAsString() + ":" + creative.get("av").getAsInt() + ":" + creative.get("c").getAsInt();
    }

    /** A copy of the creative whose server-relative resource and beacon URLs point at this server. */
    private static JsonElement withServerUrls(JsonElement creative, Request request) {
        JsonObject copy = creative.deepCopy().getAsJsonObject();
        JsonArray urls = new JsonArray();
        urls.addAll(copy.getAsJsonArray("r"));
        if (copy.has("b")) {
            urls.addAll(copy.getAsJsonArray("b"));
        }
        for (JsonElement resource : urls) {
            JsonObject object = resource.getAsJsonObject();
            if (object.get("u").getAsString().startsWith("/")) {
                object.addProperty("u", "http://" + request.host + object.get("u").getAsString());
            }
        }
        return copy;
    }

    private static JsonObject load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final String body;
        public final String range;
        final String host;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            host = exchange.getRequestHeaders().getFirst("Host");
            range = exchange.getRequestHeaders().getFirst("Range");
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The creative keys the request lists in "k". */
        List<String> keys() {
            String keys = param("k");
            return keys == null || keys.isEmpty() ? new ArrayList<>() : Arrays.asList(keys.split(","));
        }
    }
}
