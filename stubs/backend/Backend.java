// Stand-in for the SDK's backend server: one small HTTP server on 127.0.0.1 and a free port, for
// the launcher and the tests. It prints every request and answers with what the SDK reads.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Requests are named by an action: the "action" query field of a legacy request (posted to "/"),
 * the path segments after "/api/{appId}/" joined with "_" for the JSON API (as the SDK's
 * TransferUtils names them), else the first path segment ("geo", "oauth", "gdpr"). A handler per
 * action computes the answer; legacy and JSON API answers are wrapped as
 * {"action", "response", "currentTime", "sq"}, a {@link Reply} is sent as it is.
 */
public final class Backend {
    /** The system property that the SDK's MRGSHostImpl reads. */
    public static final String HOST_PROPERTY = "mrgs.host";

    public static final class Request {
        public final String method;
        public final String path;
        public final String action;
        /** Query fields; nested "a[b]" keys become maps. */
        public final Map<String, Object> get;
        /** Form fields (nested like the query) or the parsed JSON body (a Map or a List). */
        public final Object post;
        public final String body;
        public final Map<String, String> headers;

        Request(String method, String path, String action, Map<String, Object> get, Object post, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.action = action;
            this.get = get;
            this.post = post;
            this.body = body;
            this.headers = headers;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> postMap() {
            return post instanceof Map ? (Map<String, Object>) post : new LinkedHashMap<>();
        }

        /** A field of the POST map by path, e.g. field("user", "userId"); null if absent. */
        @SuppressWarnings("unchecked")
        public Object field(String... path) {
            Object value = post;
            for (String key : path) {
                value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
            }
            return value;
        }

        @Override
        public String toString() {
            return method + " " + path + " action=" + action + " get=" + get + " post=" + (post != null ? post : body);
        }
    }

    /** A raw answer, sent without the action envelope. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json", toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static Backend instance;

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Function<Request, Object>> handlers = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** What the server knows of the app and its users, shared by the handlers; tests may set it. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Routes.install(this);
    }

    /** Starts the server once and points the SDK at it. */
    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in couldn't start", e);
            }
        }
        System.setProperty(HOST_PROPERTY, instance.url());
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the handler of an action; its result is the "response" field, or a Map of top-level fields if it holds "response" or "errorText", or a Reply. */
    public void route(String action, Function<Request, Object> handler) {
        handlers.put(action, handler);
    }

    /** The next n requests of the action get a 500 answer. */
    public void failNext(String action, int n) {
        failures.put(action, n);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String action) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.action.equals(action)) {
                result.add(request);
            }
        }
        return result;
    }

    public synchronized void clear() {
        requests.clear();
    }

    /** Waits up to timeoutMs for the n-th (1-based) request of an action; null if it doesn't come. */
    public synchronized Request await(String action, int n, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Request> found = requests(action);
            if (found.size() >= n) {
                return found.get(n - 1);
            }
            final long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    public Request await(String action, long timeoutMs) {
        return await(action, 1, timeoutMs);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, Object> get = parseForm(exchange.getRequestURI().getRawQuery());
            final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            final String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            final Object post = contentType.contains("json") ? parseJson(body) : parseForm(body);
            final Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            final Request request = new Request(exchange.getRequestMethod(), path, actionOf(path, get), get, post, body, headers);
            System.out.println("[backend] " + request);
            final Function<Request, Object> handler = handlers.get(request.action);
            final int failing = failures.getOrDefault(request.action, 0);
            if (failing > 0) {
                failures.put(request.action, failing - 1);
            }
            Object result = failing > 0 ? new Reply(500, "text/plain", "failure asked by a test".getBytes(StandardCharsets.UTF_8))
                    : handler != null ? handler.apply(request) : "OK";
            synchronized (this) {
                requests.add(request);
                notifyAll();
            }
            Reply reply = result instanceof Reply ? (Reply) result : Reply.json(200, envelope(request, result));
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply.body);
            }
        } catch (RuntimeException e) {
            System.out.println("[backend] failed: " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> envelope(Request request, Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("action", request.action);
        answer.put("currentTime", System.currentTimeMillis() / 1000);
        if (request.get.containsKey("sq")) {
            answer.put("sq", request.get.get("sq"));
        }
        if (instance.state.containsKey("isTest")) {
            answer.put("isTest", instance.state.get("isTest"));
        }
        if (result instanceof Map && (((Map<String, Object>) result).containsKey("response") || ((Map<String, Object>) result).containsKey("errorText"))) {
            answer.putAll((Map<String, Object>) result);
        } else {
            answer.put("response", result);
        }
        return answer;
    }

    private static String actionOf(String path, Map<String, Object> get) {
        final String[] segments = path.replaceAll("^/+|/+$", "").split("/");
        if (segments.length >= 3 && segments[0].equals("api")) {
            return String.join("_", java.util.Arrays.copyOfRange(segments, 2, segments.length));
        }
        if (segments[0].isEmpty()) {
            return String.valueOf(get.get("action"));
        }
        return segments[0];
    }

    /** Form or query fields; "a[b][c]=v" nests maps. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseForm(String text) {
        final Map<String, Object> result = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            final String[] parts = key.replace("]", "").split("\\[");
            Map<String, Object> target = result;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = target.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    target.put(parts[i], next);
                }
                target = (Map<String, Object>) next;
            }
            target.put(parts[parts.length - 1], value);
        }
        return result;
    }

    /** JSON text as Maps and Lists; null if it isn't JSON. */
    public static Object parseJson(String text) {
        try {
            final String trimmed = text.trim();
            if (trimmed.startsWith("[")) {
                return fromJson(new JSONArray(trimmed));
            }
            return trimmed.startsWith("{") ? fromJson(new JSONObject(trimmed)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String toJson(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
