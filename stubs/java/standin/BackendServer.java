// Local stand-in for the app's backend server, written for this project because the real server
// cannot be had. It listens on 127.0.0.1 only and serves the calls the app makes (see
// shared/ref/backend.md): registration (POST /am), the encrypted alarm fetch (GET /am?id=), the own
// status read and write (GET/PUT /am/status), the feedback answers (GET /am/feedback, the REST-style
// read GET /feedback/<id>.json and a small web form), the availability page (/am/availability) and
// the water sources (GET /wk/points, GET /wk/icon.png). The alarm system's side hands it alarms,
// statuses and feedback through the public methods below or the POST /admin/... calls.
package standin;

import com.google.gson.*;
import com.jaldavo.security.EncryptionController;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-memory HTTP server on 127.0.0.1. Every answer is made from what was sent to it, except the
 * water sources, read from the file named by the system property {@value #WATER_SOURCES_PROPERTY}
 * (default {@value #WATER_SOURCES_DEFAULT}, relative to the working directory).
 */
public class BackendServer {

    /** The password main uses when none is given: R.string.pref_default_password in this tree. */
    public static final String DEFAULT_PASSWORD = "Beispiel-Passwort-1234";
    public static final String WATER_SOURCES_PROPERTY = "standin.waterSources";
    public static final String WATER_SOURCES_DEFAULT = "stubs/data/water-sources.json";

    private static final Set<String> FEEDBACK_STATES = Set.of("YES", "FREE", "NO");
    private static final Set<String> AVAILABILITY_STATES = Set.of("AVAILABLE", "NOT_AVAILABLE", "TEMP_NOT_AVAILABLE");
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    /** The map marker served at /wk/icon.png: a 16 x 16 red dot. */
    private static final byte[] ICON = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAN0lEQVR42mNgo"
            + "AU4pqHxHxumSDNRhhDSjNcQYjVjNYRUzRiGjBpABQMojkaqJCSqJGWqZCZSAQC080Tcue1eAQAAAABJRU5ErkJggg==");
    /** Base64 as the app's recipe P wants it: standard alphabet, padding, no line breaks. */
    private static final IBase64EncoderDecoder JDK_BASE64 = new IBase64EncoderDecoder() {
        @Override public String encode(byte[] data) { return Base64.getEncoder().encodeToString(data); }
        @Override public byte[] decode(String data) { return Base64.getDecoder().decode(data); }
    };

    private final String password;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> alarms = new ConcurrentHashMap<>();
    private final AtomicInteger alarmCounter = new AtomicInteger();
    private final Map<String, String> ownStatus = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, String>>> feedback = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> availability = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Creates a stopped server that encrypts and decrypts with the given shared password. */
    public BackendServer(String password) {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("password must not be empty");
        }
        this.password = password;
    }

    /** Starts listening on 127.0.0.1 at the port (0 = any free port) and returns the base URL. */
    public synchronized String start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops the server at once; the stored data stays. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Starts the server with args [port [password]] (defaults 8080 and {@link #DEFAULT_PASSWORD}), e.g.
     * {@code mvn -q compile exec:java -Dexec.mainClass=standin.BackendServer -Dexec.args="8080 <password>"}.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(new BackendServer(args.length > 1 ? args[1] : DEFAULT_PASSWORD).start(port));
    }

    /** Encrypts the alarm JSON (recipe L when legacyScheme, else recipe P), stores it and returns its new id. */
    public String addAlarm(String plainAlarmJson, boolean legacyScheme) {
        String body = legacyScheme ? encryptLegacy(password, plainAlarmJson) : encryptStatus(plainAlarmJson);
        String id = "A" + alarmCounter.incrementAndGet();
        alarms.put(id, body);
        return id;
    }

    /** Returns the flat recipe-P envelope {"iv","salt","encryptedMessage"} of the text as JSON. */
    public String encryptStatus(String plainFhzStatusJson) {
        try {
            return gson.toJson(controller().encryptSymmetric(password, plainFhzStatusJson));
        } catch (Exception e) {
            throw new IllegalStateException("recipe P encryption failed", e);
        }
    }

    /** Stores (or replaces) one person's answer {name, state} under the feedback id. */
    public void putFeedback(String feedbackId, String personId, String name, String state) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("name", name);
        answer.put("state", state);
        feedback.computeIfAbsent(feedbackId, k -> new ConcurrentSkipListMap<>()).put(personId, answer);
    }

    /** Stores the plaintext status JSON as the account's own status. */
    public void putOwnStatus(String email, String plainJson) {
        ownStatus.put(email, plainJson);
    }

    /** Returns the push token registered for the email, or null. */
    public String registeredToken(String email) {
        return email == null ? null : registrations.get(email);
    }

    /** Returns the account's own status as plaintext JSON, or null. */
    public String ownStatus(String email) {
        return email == null ? null : ownStatus.get(email);
    }

    /** Returns a copy of the answers stored for the feedback id: person id to {name, state}. */
    public Map<String, Map<String, String>> feedback(String id) {
        Map<String, Map<String, String>> stored = id == null ? null : feedback.get(id);
        return stored == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored);
    }

    /** Answers one exchange, turns an unexpected failure into 500 and logs the request line. */
    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), parseForm(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            if (ex.getResponseCode() == -1) {
                send(ex, 500, TEXT, "Interner Fehler: " + e);
            }
        } finally {
            System.out.println("standin " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    /** Dispatches on method and path. */
    private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        String id = q.get("id");
        if (method.equals("GET") && path.startsWith("/feedback/") && path.endsWith(".json")) {
            send(ex, 200, JSON, gson.toJson(feedback(path.substring(10, path.length() - 5))));
            return;
        }
        switch (method + " " + path) {
            case "POST /am" -> register(ex);
            case "GET /am" -> {
                String body = id == null ? null : alarms.get(id);
                send(ex, body == null ? 404 : 200, body != null && body.startsWith("{") ? JSON : TEXT,
                        body == null ? "Alarm nicht gefunden" : body);
            }
            case "GET /am/status", "PUT /am/status" -> status(ex, method, q);
            case "GET /am/feedback" -> send(ex, 200, JSON, gson.toJson(feedback(id)));
            case "GET /am/feedback/page" -> send(ex, blank(id) ? 400 : 200, blank(id) ? TEXT : HTML,
                    blank(id) ? "Parameter id fehlt" : Pages.feedback(id, feedback(id)));
            case "POST /am/feedback/answer" -> feedbackAnswer(ex);
            case "GET /am/availability", "POST /am/availability" -> availability(ex, method, q);
            case "GET /wk/points" -> waterSources(ex, q);
            case "GET /wk/icon.png" -> send(ex, 200, "image/png", ICON);
            case "POST /admin/alarm" -> {
                String scheme = q.getOrDefault("scheme", "pbkdf2");
                String body = body(ex);
                if ((scheme.equals("legacy") || scheme.equals("pbkdf2")) && !body.isEmpty()) {
                    send(ex, 200, TEXT, addAlarm(body, scheme.equals("legacy")));
                } else {
                    send(ex, 400, TEXT, "scheme legacy|pbkdf2 und ein Alarm-JSON im Body erwartet");
                }
            }
            case "POST /admin/status" -> send(ex, 200, JSON, encryptStatus(body(ex)));
            case "POST /admin/feedback" -> adminFeedback(ex);
            default -> send(ex, 404, TEXT, "Nicht gefunden: " + method + " " + path);
        }
    }

    /** E1: {email, token, isFCM} stores email → token and answers OK; a missing field answers 601. */
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> f = jsonFields(body(ex));
        if (blank(f.get("email")) || blank(f.get("token"))) {
            send(ex, 200, TEXT, "601");
            return;
        }
        registrations.put(f.get("email"), f.get("token"));
        send(ex, 200, TEXT, "OK");
    }

    /** E3 and E4: reads the own status as a flat envelope, or stores it from a wrapped one. */
    private void status(HttpExchange ex, String method, Map<String, String> q) throws IOException {
        String email = q.get("email");
        String token = q.get("token");
        if (email == null || token == null || !token.equals(registrations.get(email))) {
            send(ex, 401, TEXT, "E-Mail oder Token nicht registriert");
        } else if (method.equals("GET")) {
            String plain = ownStatus.get(email);
            send(ex, plain == null ? 404 : 200, plain == null ? TEXT : JSON,
                    plain == null ? "Noch kein Status gespeichert" : encryptStatus(plain));
        } else {
            String plain;
            try {
                JsonElement data = JsonParser.parseString(body(ex)).getAsJsonObject().get("data");
                // A missing envelope or field fails in decryptSymmetric as well.
                plain = controller().decryptSymmetric(gson.fromJson(data, SymmetricEncryptionResult.class), password);
                JsonParser.parseString(plain).getAsJsonObject();
            } catch (Exception e) {
                send(ex, 400, TEXT, "Status nicht entschlüsselbar");
                return;
            }
            ownStatus.put(email, plain);
            send(ex, 200, TEXT, "OK");
        }
    }

    /** Form post of the feedback page: stores the answer and redirects back to the page. */
    private void feedbackAnswer(HttpExchange ex) throws IOException {
        Map<String, String> f = parseForm(body(ex));
        String id = f.get("id");
        String name = f.get("name");
        String state = upper(f.get("state"));
        if (blank(id) || blank(name) || !FEEDBACK_STATES.contains(state)) {
            send(ex, 400, TEXT, "id, name und state (YES, FREE, NO) erwartet");
            return;
        }
        putFeedback(id, personId(name), name.trim(), state);
        redirect(ex, "/am/feedback/page?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8));
    }

    /** /admin/feedback: id, name, state and an optional personId, as a form or JSON; answers the id's feedback. */
    private void adminFeedback(HttpExchange ex) throws IOException {
        String body = body(ex);
        Map<String, String> f = body.trim().startsWith("{") ? jsonFields(body) : parseForm(body);
        String id = f.get("id");
        String name = f.get("name");
        if (blank(id) || blank(name) || blank(f.get("state"))) {
            send(ex, 400, TEXT, "id, name und state erwartet");
            return;
        }
        putFeedback(id, blank(f.get("personId")) ? personId(name) : f.get("personId"), name, f.get("state"));
        send(ex, 200, JSON, gson.toJson(feedback(id)));
    }

    /** The availability page of an API key (GET) and its form post (POST, then redirect). */
    private void availability(HttpExchange ex, String method, Map<String, String> q) throws IOException {
        Map<String, String> f = method.equals("POST") ? parseForm(body(ex)) : q;
        String apikey = f.get("apikey");
        String name = f.get("name");
        if (blank(apikey)) {
            send(ex, 401, TEXT, "API-Schlüssel fehlt");
        } else if (method.equals("GET")) {
            send(ex, 200, HTML, Pages.availability(apikey, availability.getOrDefault(apikey, Map.of())));
        } else if (blank(name) || !AVAILABILITY_STATES.contains(upper(f.get("state")))) {
            send(ex, 400, TEXT, "name und state (AVAILABLE, NOT_AVAILABLE, TEMP_NOT_AVAILABLE) erwartet");
        } else {
            availability.computeIfAbsent(apikey, k -> new ConcurrentSkipListMap<>()).put(name.trim(), upper(f.get("state")));
            redirect(ex, "/am/availability?apikey=" + URLEncoder.encode(apikey, StandardCharsets.UTF_8));
        }
    }

    /** The water sources within range km of lat/lng from the data file, nearest first, at most count. */
    private void waterSources(HttpExchange ex, Map<String, String> q) throws IOException {
        String token = q.get("token");
        if (blank(token) || token.equals("token")) {
            send(ex, 401, JSON, gson.toJson(Map.of("error", "Ungültiger API-Schlüssel")));
            return;
        }
        double lat, lng, range;
        int count;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lng = Double.parseDouble(q.get("lng"));
            range = Double.parseDouble(q.get("range"));
            count = q.get("count") == null ? 0 : Integer.parseInt(q.get("count"));
        } catch (RuntimeException e) {
            send(ex, 400, JSON, gson.toJson(Map.of("error", "lat, lng, range (und count) müssen Zahlen sein")));
            return;
        }
        String file = System.getProperty(WATER_SOURCES_PROPERTY, WATER_SOURCES_DEFAULT);
        String host = ex.getRequestHeaders().getFirst("Host");
        String origin = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject().getAsJsonArray("points")) {
            JsonObject p = e.getAsJsonObject();
            if (km(lat, lng, p) <= range) {
                JsonObject out = new JsonObject();
                for (String key : List.of("name", "lat", "lng", "iconWidth", "iconHeight")) {
                    out.add(key, p.get(key));
                }
                String iconUrl = p.has("iconUrl") ? p.get("iconUrl").getAsString() : "";
                out.addProperty("iconUrl", iconUrl.startsWith("/") ? origin + iconUrl : iconUrl);
                hits.add(out);
            }
        }
        hits.sort(Comparator.comparingDouble(p -> km(lat, lng, p)));
        List<JsonObject> points = hits.subList(0, count > 0 ? Math.min(count, hits.size()) : hits.size());
        send(ex, 200, JSON, gson.toJson(Map.of("points", points)));
    }

    /** Recipe L: AES/ECB/PKCS5 with the first 32 lower-case hex chars of SHA-256(password), Base64. */
    public static String encryptLegacy(String password, String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] key = HexFormat.of().formatHex(digest).substring(0, 32).getBytes(StandardCharsets.US_ASCII);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("recipe L encryption failed", e);
        }
    }

    /** The project's EncryptionController (recipe P), set to JDK Base64. */
    private static EncryptionController controller() throws Exception {
        EncryptionController controller = EncryptionController.getInstance();
        controller.init(JDK_BASE64);
        return controller;
    }

    /** Great-circle distance in km from lat/lng to the point's lat/lng. */
    private static double km(double lat, double lng, JsonObject p) {
        double pLat = p.get("lat").getAsDouble();
        double dLat = Math.toRadians(pLat - lat);
        double dLng = Math.toRadians(p.get("lng").getAsDouble() - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(pLat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** The top-level scalar fields of a JSON object as text; an unreadable body gives an empty map. */
    private static Map<String, String> jsonFields(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            JsonParser.parseString(json).getAsJsonObject().entrySet().stream()
                    .filter(e -> e.getValue().isJsonPrimitive())
                    .forEach(e -> fields.put(e.getKey(), e.getValue().getAsString()));
        } catch (RuntimeException e) {
            // not a JSON object: no fields
        }
        return fields;
    }

    /** Decodes a query string or form body (a=1&amp;b=2) into a map. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A database-safe person id made from the name ("Max Muster" → "max-muster"). */
    static String personId(String name) {
        String id = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        return id.isEmpty() ? "p" + Integer.toHexString(name.hashCode()) : id;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String upper(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(303, -1);
    }
}
