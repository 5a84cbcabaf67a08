/*
 * Backend stand-in: a small working replacement for the server that the library talks to, which
 * can't be had here. It serves the settings of the API keys that have a file in data/settings,
 * takes uploaded events (kept in `received`) and answers each sender's gainsight id, serves and
 * syncs the engagements of data/engagements.json, and zips data/render for the render files.
 * Run it with `java stubs/backend/BackendStandIn.java [data folder] [port]`; it binds to
 * 127.0.0.1 and prints its base URL. "$BASE_URL" in a settings file stands for that URL.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts serving as soon as it is built, on the loopback address and the given port; a port of 0
 * lets the system pick a free one, which url() then reports, and stop() ends serving. Every
 * request passes through handle, which logs it in requests, picks a route by exact path, and turns
 * any RuntimeException (such as a failed cast or parse on a malformed body) into a 400 answer
 * carrying the exception text. Every route except the zip and the 404 fallback checks its API key
 * through settings. The key comes from the apiKey or p query parameter, from Basic auth, or from
 * the JSON body. track and sync read bodies with the nested Json parser and answer through
 * Json.write. gainsightIds keeps one random id per visitor-and-user pair for the life of the
 * instance, and a nonzero uploadStatus refuses uploads once the key check and body parse have
 * passed.
 */
public final class BackendStandIn {

    public final File data;
    public final HttpServer server;
    /** Every event uploaded, in order. */
    public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());
    /** Every request, as "METHOD /path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Status to answer uploads with instead of taking them; 0 takes them. */
    public volatile int uploadStatus;
    private final Map<String, String> identified = new HashMap<>();
    private final Map<String, String> gainsightIds = new HashMap<>();

    public BackendStandIn(File data, int port) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn standIn = new BackendStandIn(new File(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Backend stand-in at " + standIn.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + path);
        try {
            if (path.equals("/rte/v2/mobile/config")) {
                File settings = settings(query.get("apiKey"));
                if (settings == null) {
                    answer(exchange, 401, "{\"error\":\"unknown api key\"}");
                } else {
                    answer(exchange, 200, Files.readString(settings.toPath()).replace("$BASE_URL", url()));
                }
            } else if (path.equals("/rte/v1/mobile/track")) {
                track(exchange);
            } else if (path.equals("/rte/v1/mobile/engagements/fetch")) {
                if (settings(query.get("p")) == null) {
                    answer(exchange, 401, "{}");
                } else {
                    answer(exchange, 200, Json.write(Map.of("engagements", engagements())));
                }
            } else if (path.equals("/rte/v1/mobile/engagements/sync")) {
                sync(exchange);
            } else if (path.equals("/render.zip")) {
                exchange.sendResponseHeaders(200, 0);
                try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
                    for (File file : new File(data, "render").listFiles()) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
            } else {
                answer(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, Json.write(Map.of("error", String.valueOf(e))));
        }
    }

    /**
     * Takes the messages of a key that has settings, and answers the sender's gainsight id: one
     * per visitor, another once that visitor has identified a user.
     */
    @SuppressWarnings("unchecked")
    private void track(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String key = auth == null || !auth.startsWith("Basic ") ? null
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).replaceAll(":$", "");
        if (settings(key) == null) {
            answer(exchange, 401, "{\"error\":\"unknown api key\"}");
            return;
        }
        Map<String, Object> body = (Map<String, Object>) Json.parse(body(exchange));
        if (uploadStatus != 0) {
            answer(exchange, uploadStatus, "{}");
            return;
        }
        String visitor = null;
        String id;
        synchronized (this) {
            for (Object item : (List<Object>) body.get("messages")) {
                Map<String, Object> message = (Map<String, Object>) item;
                received.add(message);
                visitor = (String) message.get("visitorId");
                Map<String, Object> payload = (Map<String, Object>) message.get("trackPayload");
                if ("IDENTIFY".equals(message.get("type")) && payload != null && payload.get("user") != null) {
                    identified.put(visitor, String.valueOf(payload.get("user")));
                }
            }
            id = gainsightIds.computeIfAbsent(visitor + "|" + identified.get(visitor), k -> UUID.randomUUID().toString());
        }
        answer(exchange, 200, Json.write(Map.of("aptrinsicId", id)));
    }

    /**
     * Compares the ids and versions the app holds with the engagements here.
     */
    @SuppressWarnings("unchecked")
    private void sync(HttpExchange exchange) throws IOException {
        Map<String, Object> body = (Map<String, Object>) Json.parse(body(exchange));
        if (settings((String) body.get("apiKey")) == null) {
            answer(exchange, 401, "{}");
            return;
        }
        Map<String, Object> held = new HashMap<>();
        for (Object item : (List<Object>) body.get("engagements")) {
            held.put((String) ((Map<String, Object>) item).get("id"), ((Map<String, Object>) item).get("version"));
        }
        List<Object> updated = new ArrayList<>();
        for (Object item : engagements()) {
            Map<String, Object> engagement = (Map<String, Object>) item;
            Map<String, Object> payload = (Map<String, Object>) ((Map<String, Object>) engagement.get("engagement")).get("engagementPayload");
            if (!String.valueOf(payload.get("engagementVersion")).equals(String.valueOf(held.remove(engagement.get("id"))))) {
                updated.add(engagement);
            }
        }
        answer(exchange, 200, Json.write(Map.of("updated", updated, "removed", new ArrayList<>(held.keySet()))));
    }

    @SuppressWarnings("unchecked")
    private List<Object> engagements() throws IOException {
        return (List<Object>) Json.parse(Files.readString(new File(data, "engagements.json").toPath()));
    }

    private File settings(String key) {
        File file = new File(new File(data, "settings"), key + ".json");
        return key != null && key.matches("[\\w-]+") && file.isFile() ? file : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Just enough JSON: objects to maps, arrays to lists, strings, numbers, booleans and null.
     */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            if (json.skip() < text.length()) {
                throw new IllegalArgumentException("Trailing text at " + json.at);
            }
            return value;
        }

        private int skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return at;
        }

        private Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (skip() < text.length() && text.charAt(at) != '}') {
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    if (skip() < text.length() && text.charAt(at) == ',') {
                        at++;
                    }
                }
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (skip() < text.length() && text.charAt(at) != ']') {
                    list.add(value());
                    if (skip() < text.length() && text.charAt(at) == ',') {
                        at++;
                    }
                }
                expect(']');
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            ch = "\"\\/bfnrt".indexOf(ch) < 0 ? ch : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(ch));
                        }
                    }
                    s.append(ch);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private void expect(char c) {
            if (at >= text.length() || text.charAt(at) != c) {
                throw new IllegalArgumentException("Expected " + c + " at " + at);
            }
            at++;
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Map) {
                StringBuilder s = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    s.append(s.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return s.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder s = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    s.append(s.length() > 1 ? "," : "").append(write(item));
                }
                return s.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder s = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return s.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
