// Stand-in for a forum's web site: a local forum server.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves under /forum of a local WebServer: forum info, sign in,
 * sign up, the session's user, sign out, and lists, from a JSON data file (users, topics,
 * messages, conversations).
 */
public class ForumServer {
    private final JsonObject data;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private ForumServer(HttpServer server, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server.createContext("/forum/", this::handle);
    }

    /**
     * Serves the forum under /forum of a running WebServer, so that one server URL reaches both.
     */
    public static ForumServer attach(WebServer web, File dataFile) throws IOException {
        return new ForumServer(web.server, dataFile);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String session = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("session=")) {
                session = cookie.substring(8);
            }
        }
        JsonObject user = session == null ? null : users.get(session);
        JsonObject info = data.getAsJsonObject("info");
        String path = ex.getRequestURI().getPath().substring("/forum".length());
        String name = params.getOrDefault("user", "");

        if (path.equals("/info")) {
            send(ex, 200, info);
        } else if (path.equals("/signin")) {
            JsonObject found = findUser("userName", name);
            if (found != null && found.get("password").getAsString().equals(params.get("password"))) {
                signIn(ex, found);
            } else {
                send(ex, 401, null);
            }
        } else if (path.equals("/signup")) {
            if (!info.get("signUp").getAsBoolean() || name.isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                send(ex, 403, null);
            } else if (findUser("userName", name) != null) {
                send(ex, 409, null);
            } else {
                JsonObject created = new JsonObject();
                created.addProperty("userId", String.valueOf(data.getAsJsonArray("users").size() + 1));
                created.addProperty("userName", name);
                created.addProperty("password", params.get("password"));
                data.getAsJsonArray("users").add(created);
                signIn(ex, created);
            }
        } else if (path.equals("/user") && user != null) {
            JsonObject shown = user.deepCopy();
            shown.remove("password");
            send(ex, 200, shown);
        } else if (path.equals("/signout") && user != null && tokens.get(session).equals(params.get("token"))) {
            users.remove(session);
            tokens.remove(session);
            send(ex, 200, new JsonObject());
        } else if (path.startsWith("/list/")) {
            JsonArray rows = list(path.substring(6), params, user, info);
            send(ex, rows == null ? 401 : 200, rows);
        } else {
            send(ex, user == null ? 401 : 404, null);
        }
    }

    private JsonArray list(String kind, Map<String, String> params, JsonObject user, JsonObject info) {
        JsonArray rows = new JsonArray();
        String me = user == null ? null : user.get("userName").getAsString();
        if (kind.equals("people")) {
            for (JsonElement e : data.getAsJsonArray("users")) {
                String name = e.getAsJsonObject().get("userName").getAsString();
                rows.add(row(name, count("topics", "author", name) + " topics"));
            }
        } else if (kind.equals("statistics")) {
            rows.add(row("Members", String.valueOf(data.getAsJsonArray("users").size())));
            rows.add(row("Topics", String.valueOf(data.getAsJsonArray("topics").size())));
            rows.add(row("Online", String.valueOf(users.size())));
        } else if (kind.equals("profile")) {
            JsonObject found = findUser("userId", params.getOrDefault("user", ""));
            if (found != null) {
                String name = found.get("userName").getAsString();
                rows.add(row("User name", name));
                rows.add(row("Topics", String.valueOf(count("topics", "author", name))));
            }
        } else if (kind.equals("search") && (user != null || info.get("guestSearch").getAsBoolean())) {
            String query = params.getOrDefault("q", "").toLowerCase();
            for (JsonElement e : data.getAsJsonArray("topics")) {
                JsonObject topic = e.getAsJsonObject();
                if ((topic.get("title").getAsString() + " " + topic.get("body").getAsString()).toLowerCase().contains(query)) {
                    rows.add(row(topic.get("title").getAsString(), topic.get("author").getAsString()));
                }
            }
        } else if (kind.equals("messages") && user != null) {
            for (JsonElement e : data.getAsJsonArray("messages")) {
                JsonObject message = e.getAsJsonObject();
                if (message.get("to").getAsString().equals(me)) {
                    rows.add(row(message.get("subject").getAsString(), message.get("from").getAsString()));
                }
            }
        } else if (kind.equals("conversations") && user != null) {
            for (JsonElement e : data.getAsJsonArray("conversations")) {
                JsonObject conversation = e.getAsJsonObject();
                JsonArray people = conversation.getAsJsonArray("participants");
                if (people.contains(user.get("userName"))) {
                    rows.add(row(conversation.get("title").getAsString(), people.toString()));
                }
            }
        } else {
            return null;
        }
        return rows;
    }

    private void signIn(HttpExchange ex, JsonObject user) throws IOException {
        String session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        users.put(session, user);
        tokens.put(session, token);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/forum; HttpOnly");
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        send(ex, 200, body);
    }

    private JsonObject findUser(String field, String value) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private int count(String array, String field, String value) {
        int n = 0;
        for (JsonElement e : data.getAsJsonArray(array)) {
            n += e.getAsJsonObject().get(field).getAsString().equals(value) ? 1 : 0;
        }
        return n;
    }

    private static JsonObject row(String title, String detail) {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("detail", detail);
        return row;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
