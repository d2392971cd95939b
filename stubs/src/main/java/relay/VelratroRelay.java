// Stand-in for the Velratro relay server (presence, friends' marks, profiles, version): a small HTTP server on 127.0.0.1.
package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VelratroRelay {
    private final HttpServer server;
    /** Last time (ms) each name synced. */
    public final Map<String, Long> seen = new ConcurrentHashMap<>();
    /** Every action received, in order. */
    public final List<JsonObject> actions = java.util.Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    /** Groups by leader: their name and members; and each group's chat lines. */
    private final Map<String, String> groupNames = new ConcurrentHashMap<>();
    private final Map<String, List<String>> groupMembers = new ConcurrentHashMap<>();
    private final List<JsonObject> groupChat = java.util.Collections.synchronizedList(new ArrayList<>());
    /** The version offered at /version; null answers 404, which keeps the updater quiet. */
    public volatile String version;

    private VelratroRelay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", ex -> {
            String v = version;
            if (v == null) send(ex, 404, "{}");
            else send(ex, 200, "{\"version\":\"" + v + "\",\"url\":\"/download/velratro-" + v + ".jar\"}");
        });
        server.createContext("/sync", this::sync);
        server.createContext("/profile", ex -> {
            if (ex.getRequestMethod().equals("POST")) {
                JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                profiles.put(body.get("name").getAsString(), body);
                send(ex, 200, "{}");
                return;
            }
            JsonObject p = profiles.get(ex.getRequestURI().getPath().substring("/profile/".length()));
            send(ex, p == null ? 404 : 200, p == null ? "{}" : p.toString());
        });
        server.createContext("/avatar", ex -> send(ex, 404, "{}"));
        server.start();
        // the server's dispatcher thread would keep the game from closing
        net.minecraft.client.main.Host.SHUTDOWN.add(this::stop);
    }

    /** Answers a sync: who is online (synced within 10 s) and the group marks sent so far. */
    private void sync(HttpExchange ex) throws IOException {
        JsonObject msg = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String name = msg.has("name") ? msg.get("name").getAsString() : "";
        if (name.isEmpty()) { send(ex, 400, "{\"err\":\"no name\"}"); return; }
        seen.put(name, System.currentTimeMillis());
        JsonArray marks = new JsonArray();
        if (msg.has("acts")) for (JsonElement a : msg.getAsJsonArray("acts")) {
            JsonObject act = a.getAsJsonObject();
            act.addProperty("by", name);
            actions.add(act);
            group(name, act);
        }
        synchronized (actions) {
            for (JsonObject act : actions) {
                if (!"mark".equals(act.has("a") ? act.get("a").getAsString() : "") || !act.has("x")) continue;
                JsonObject m = new JsonObject();
                for (String k : new String[] {"by", "x", "y", "z", "dim", "label"}) if (act.has(k)) m.add(k, act.get(k));
                marks.add(m);
            }
        }
        JsonObject out = new JsonObject();
        JsonArray online = new JsonArray();
        long now = System.currentTimeMillis();
        seen.forEach((n, t) -> { if (now - t < 10_000) online.add(n); });
        out.add("online", online);
        out.add("marks", marks);
        out.add("invites", new JsonArray());
        String leader = leaderOf(name);
        if (leader != null) {
            JsonObject g = new JsonObject();
            g.addProperty("name", groupNames.get(leader));
            g.addProperty("leader", leader);
            JsonArray members = new JsonArray();
            groupMembers.get(leader).forEach(members::add);
            g.add("members", members);
            out.add("group", g);
            JsonArray chat = new JsonArray();
            synchronized (groupChat) {
                for (JsonObject c : groupChat) {
                    if (!leader.equals(c.get("group").getAsString())) continue;
                    JsonObject line = c.deepCopy();
                    line.addProperty("age", now - c.get("at").getAsLong());
                    chat.add(line);
                }
            }
            out.add("chat", chat);
        }
        send(ex, 200, out.toString());
    }

    /** Group actions: create (the sender leads), rename, leave, and a chat line to the sender's group. */
    private void group(String name, JsonObject act) {
        String a = act.has("a") ? act.get("a").getAsString() : "";
        String leader = leaderOf(name);
        switch (a) {
            case "gcreate" -> {
                if (leader != null) return;
                groupMembers.put(name, new java.util.concurrent.CopyOnWriteArrayList<>(List.of(name)));
                groupNames.put(name, name);
            }
            case "gname" -> { if (name.equals(leader) && act.has("n")) groupNames.put(leader, act.get("n").getAsString()); }
            case "gleave" -> {
                if (leader == null) return;
                groupMembers.get(leader).remove(name);
                if (name.equals(leader)) { groupMembers.remove(leader); groupNames.remove(leader); }
            }
            case "gchat" -> {
                if (leader == null || !act.has("t")) return;
                JsonObject c = new JsonObject();
                c.addProperty("id", groupChat.size() + 1);
                c.addProperty("from", name);
                c.addProperty("text", act.get("t").getAsString());
                c.addProperty("group", leader);
                c.addProperty("at", System.currentTimeMillis());
                groupChat.add(c);
            }
            default -> { }
        }
    }

    private String leaderOf(String name) {
        for (Map.Entry<String, List<String>> g : groupMembers.entrySet()) if (g.getValue().contains(name)) return g.getKey();
        return null;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    /** The relay's base address. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Starts a relay on a free port and points the mod's relay setting (config/velratro-relay.txt) at it. */
    public static VelratroRelay startFor(Path gameDir) {
        try {
            VelratroRelay r = new VelratroRelay(0);
            Path f = gameDir.resolve("config").resolve("velratro-relay.txt");
            Files.createDirectories(f.getParent());
            Files.writeString(f, r.url());
            return r;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
