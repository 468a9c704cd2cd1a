// Stand-in for the company's directory/status server (the real API is not reachable here).
// Serves the /v5 endpoints the app uses, from in-memory state loaded from stubs/seed.json.
package dk.caldetor.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StubServer {
    private static final String[] STRING_KEYS = {"uid", "name", "title", "mobile", "mobile2", "phone", "photo",
            "birthday", "notes", "keywords", "user_status_text", "status_expires", "location_updated"};
    private static final String[] INT_KEYS = {"gender", "status", "user_status", "user_status_icon", "share_calendar"};

    private final int port;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String company;
    private final String hash;
    private final JsonArray groups;
    private final JsonArray statusOptions;
    private final Map<String, JsonObject> contacts = new LinkedHashMap<>(); // employees
    private final Map<String, JsonObject> externs = new LinkedHashMap<>();  // external contacts
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Set<String>> pushIds = new HashMap<>();
    // caller uid -> (watched uid -> {status flag, user_status flag})
    private final Map<String, Map<String, int[]>> waiting = new HashMap<>();
    private int photoCounter = 0;
    private final Object lock = new Object(); // guards all state; not held by start()/stop()
    private HttpServer server;

    public StubServer(int port) {
        this.port = port;
        JsonObject seed;
        try {
            seed = JsonParser.parseString(Files.readString(Paths.get("stubs/seed.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        company = seed.get("company").getAsString();
        hash = md5Hash(seed.get("password").getAsString());
        groups = seed.getAsJsonArray("groups");
        statusOptions = seed.getAsJsonArray("status_options");
        for (JsonElement e : seed.getAsJsonArray("contacts")) {
            JsonObject c = normalize(e.getAsJsonObject());
            contacts.put(c.get("uid").getAsString(), c);
        }
        for (JsonElement e : seed.getAsJsonArray("extern")) {
            JsonObject c = normalize(e.getAsJsonObject());
            c.remove("department");
            externs.put(c.get("uid").getAsString(), c);
        }
    }

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String codeFor(String uid) {
        synchronized (lock) {
            return codes.get(uid);
        }
    }

    private JsonObject normalize(JsonObject c) {
        for (String k : STRING_KEYS) if (!c.has(k)) c.addProperty(k, "");
        for (String k : INT_KEYS) if (!c.has(k)) c.addProperty(k, 0);
        if (c.has("email") && c.get("email").getAsString().isEmpty()) c.remove("email");
        if (c.has("company") && c.get("company").getAsString().isEmpty()) c.remove("company");
        if (!c.has("department")) c.addProperty("department", "");
        if (!c.has("latitude")) c.addProperty("latitude", 0.0);
        if (!c.has("longitude")) c.addProperty("longitude", 0.0);
        if (!c.has("events")) c.add("events", new JsonArray());
        setUserStatus(c, c.get("user_status").getAsInt());
        return c;
    }

    private boolean setUserStatus(JsonObject c, int id) {
        for (JsonElement e : statusOptions) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsInt() == id) {
                c.addProperty("user_status", id);
                c.addProperty("user_status_text", o.get("text").getAsString());
                c.addProperty("user_status_icon", o.get("icon").getAsInt());
                return true;
            }
        }
        return false;
    }

    private static String md5Hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(("letmein" + password).getBytes(StandardCharsets.UTF_8));
            String s = new BigInteger(1, d).toString(16);
            while (s.length() < 32) s = "0" + s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private JsonObject find(String uid) {
        if (uid == null) return null;
        JsonObject c = contacts.get(uid);
        return c != null ? c : externs.get(uid);
    }

    private static JsonObject result(int success, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (error != null) o.addProperty("error", error);
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        synchronized (lock) {
            try {
                route(ex);
            } catch (RuntimeException e) {
                sendJson(ex, result(0, "Bad request"));
            } finally {
                ex.close();
            }
        }
    }

    private void route(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/v5/photo/")) {
            byte[] img = photos.get(path.substring("/v5/photo/".length()));
            if (img == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "image/jpeg", img);
            return;
        }
        switch (path) {
            case "/v5/about":
                sendHtml(ex, "About", "Company phone directory (test stand-in server).");
                return;
            case "/v5/news":
                sendHtml(ex, "News", "No news today.");
                return;
            case "/v5/login":
                sendJson(ex, companyOk(q) ? result(1, null) : result(0, "Wrong company or password"));
                return;
            case "/v5/status":
                sendJson(ex, companyOk(q) ? status(q) : result(0, "Wrong company or password"));
                return;
            case "/v5/validate":
                sendJson(ex, validate(q));
                return;
            case "/v5/setgender": case "/v5/setbirthday": case "/v5/removebirthday": case "/v5/setnotes":
            case "/v5/setmystatus": case "/v5/setstatus": case "/v5/setphoto": case "/v5/removephoto":
            case "/v5/updatelocation": case "/v5/removelocation": case "/v5/sharecalendar":
            case "/v5/availablenotification": case "/v5/push":
                String uid = q.get("uid");
                String utok = q.get("utok");
                if (uid == null || utok == null || !utok.equals(tokens.get(uid))) {
                    sendJson(ex, result(0, "Not logged in"));
                    return;
                }
                JsonObject answer = update(path.substring(4), uid, contacts.get(uid), q, body);
                if (path.equals("/v5/push") && answer.get("success").getAsInt() == 1) {
                    send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(ex, answer);
                }
                return;
            default:
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean companyOk(Map<String, String> q) {
        return company.equals(q.get("u")) && hash.equalsIgnoreCase(String.valueOf(q.get("h")));
    }

    private JsonObject status(Map<String, String> q) {
        String caller = q.get("uid");
        boolean valid = caller != null && q.get("utok") != null && q.get("utok").equals(tokens.get(caller));
        Map<String, int[]> mine = valid ? waiting.getOrDefault(caller, Map.of()) : Map.of();
        JsonObject o = result(1, null);
        o.add("contacts", listOf(contacts, mine));
        o.add("groups", groups.deepCopy());
        o.add("extern", listOf(externs, mine));
        o.add("status", statusOptions.deepCopy());
        o.addProperty("extern_enable", 1);
        o.addProperty("calender_enable", 1);
        o.addProperty("provider_id", 1);
        o.addProperty("refresh", 15);
        return o;
    }

    private JsonArray listOf(Map<String, JsonObject> map, Map<String, int[]> mine) {
        JsonArray a = new JsonArray();
        for (JsonObject c : map.values()) {
            JsonObject copy = c.deepCopy();
            if (copy.get("share_calendar").getAsInt() != 1) copy.add("events", new JsonArray());
            int[] reg = mine.get(c.get("uid").getAsString());
            copy.addProperty("notification_pending", reg != null ? 1 : 0);
            copy.addProperty("notification_status", reg != null ? reg[0] : 0);
            copy.addProperty("notification_user_status", reg != null ? reg[1] : 0);
            a.add(copy);
        }
        return a;
    }

    private JsonObject validate(Map<String, String> q) {
        if (!companyOk(q)) return result(0, "Wrong company or password");
        String uid = q.get("uid");
        JsonObject user = uid == null ? null : contacts.get(uid);
        if (user == null) return result(0, "Unknown user");
        String code = q.get("code");
        if (code == null) {
            String newCode = String.valueOf(1000 + random.nextInt(9000));
            codes.put(uid, newCode);
            System.out.println("SMS to " + user.get("mobile").getAsString() + ": verification code " + newCode);
            JsonObject o = result(1, null);
            o.addProperty("utok", "");
            return o;
        }
        if (!code.equals(codes.get(uid))) return result(0, "Wrong code");
        String token = new BigInteger(128, random).toString(16);
        tokens.put(uid, token);
        JsonObject o = result(1, null);
        o.addProperty("utok", token);
        o.addProperty("uid", uid);
        return o;
    }

    private JsonObject update(String action, String uid, JsonObject me, Map<String, String> q, byte[] body) {
        switch (action) {
            case "setgender":
                me.addProperty("gender", Integer.parseInt(q.get("gender")));
                break;
            case "setbirthday":
                me.addProperty("birthday", q.get("birthday"));
                break;
            case "removebirthday":
                me.addProperty("birthday", "");
                break;
            case "setnotes":
                me.addProperty("notes", q.getOrDefault("notes", ""));
                break;
            case "setmystatus":
                if (!setUserStatus(me, Integer.parseInt(q.get("status")))) return result(0, "Unknown status");
                me.addProperty("status_expires", q.getOrDefault("expires", ""));
                break;
            case "setstatus": {
                JsonObject other = find(q.get("user"));
                if (other == null) return result(0, "Unknown user");
                if (!setUserStatus(other, Integer.parseInt(q.get("status")))) return result(0, "Unknown status");
                other.addProperty("status_expires", "");
                break;
            }
            case "setphoto":
                photos.put(uid, body);
                me.addProperty("photo", "http://api.status-service.example/v5/photo/" + uid + "?v=" + (++photoCounter));
                break;
            case "removephoto":
                photos.remove(uid);
                me.addProperty("photo", "");
                break;
            case "updatelocation":
                me.addProperty("latitude", Double.parseDouble(q.get("lat")));
                me.addProperty("longitude", Double.parseDouble(q.get("lng")));
                me.addProperty("location_updated", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                break;
            case "removelocation":
                me.addProperty("latitude", 0.0);
                me.addProperty("longitude", 0.0);
                me.addProperty("location_updated", "");
                break;
            case "sharecalendar":
                me.addProperty("share_calendar", Integer.parseInt(q.get("enable")) == 1 ? 1 : 0);
                break;
            case "availablenotification": {
                String other = q.get("user");
                if (find(other) == null) return result(0, "Unknown user");
                Map<String, int[]> mine = waiting.computeIfAbsent(uid, k -> new HashMap<>());
                if ("1".equals(q.get("enable"))) {
                    // The number is the one to ring when the watched user is free again.
                    if (!q.getOrDefault("phone", "").matches("\\+?[0-9]*")) return result(0, "Bad phone number");
                    mine.put(other, new int[]{"1".equals(q.get("status")) ? 1 : 0, "1".equals(q.get("user_status")) ? 1 : 0});
                } else {
                    mine.remove(other);
                }
                break;
            }
            case "push": {
                Set<String> ids = pushIds.computeIfAbsent(uid, k -> new HashSet<>());
                String n = q.getOrDefault("n", "");
                if ("1".equals(q.get("r"))) ids.remove(n);
                else ids.add(n);
                break;
            }
            default:
                return result(0, "Bad request");
        }
        return result(1, null);
    }

    private void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private void sendHtml(HttpExchange ex, String title, String text) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
