// Stand-in for the Velratro relay server (presence, friends, shared state, group marks, profiles, version and update): a small HTTP server on 127.0.0.1.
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
    /** Friend requests: the names (lower case) each name has asked; two who asked each other are friends. */
    private final Map<String, java.util.Set<String>> asked = new ConcurrentHashMap<>();
    /** Each lower-case name as it was last written. */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    /** Each name's last shared state (a sync's "state"), by lower-case name. */
    private final Map<String, JsonObject> states = new ConcurrentHashMap<>();
    /** The version offered at /version (a test sets it); null offers the newest update jar in the game folder's relay/, none answers 404. */
    public volatile String version;
    /** Where update jars lie: {@code <game dir>/relay/velratro-<version>.jar}. */
    private final Path updates;

    private VelratroRelay(int port, Path gameDir) throws IOException {
        updates = gameDir.resolve("relay");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", ex -> {
            String v = version != null ? version : offeredJar();
            if (v == null) send(ex, 404, "{}");
            else send(ex, 200, "{\"version\":\"" + v + "\",\"url\":\"/download/velratro-" + v + ".jar\"}");
        });
        server.createContext("/download/", ex -> {
            Path jar = updates.resolve(ex.getRequestURI().getPath().substring("/download/".length()));
            if (!jar.getParent().equals(updates) || !Files.isRegularFile(jar)) { send(ex, 404, "{}"); return; }
            byte[] b = Files.readAllBytes(jar);
            ex.getResponseHeaders().set("Content-Type", "application/java-archive");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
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

    /** The version of the last {@code velratro-<version>.jar} (by name) in the update folder, or null. */
    private String offeredJar() {
        try (var files = Files.list(updates)) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith("velratro-") && n.endsWith(".jar")).sorted()
                .reduce((a, b) -> b).map(n -> n.substring("velratro-".length(), n.length() - ".jar".length())).orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Answers a sync: who is online (synced within 10 s), friends and requests, friends' and group members' shared state, and the group marks sent so far. */
    private void sync(HttpExchange ex) throws IOException {
        JsonObject msg = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String name = msg.has("name") ? msg.get("name").getAsString() : "";
        if (name.isEmpty()) { send(ex, 400, "{\"err\":\"no name\"}"); return; }
        seen.put(name, System.currentTimeMillis());
        names.put(name.toLowerCase(java.util.Locale.ROOT), name);
        if (msg.has("state") && msg.get("state").isJsonObject()) states.put(name.toLowerCase(java.util.Locale.ROOT), msg.getAsJsonObject("state"));
        JsonArray marks = new JsonArray();
        if (msg.has("acts")) for (JsonElement a : msg.getAsJsonArray("acts")) {
            JsonObject act = a.getAsJsonObject();
            act.addProperty("by", name);
            actions.add(act);
            group(name, act);
            friend(name, act);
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
        String me = name.toLowerCase(java.util.Locale.ROOT);
        JsonArray friends = new JsonArray(), reqIn = new JsonArray(), reqOut = new JsonArray();
        for (String other : asked.getOrDefault(me, java.util.Set.of())) (friends(me, other) ? friends : reqOut).add(names.getOrDefault(other, other));
        asked.forEach((other, theirs) -> { if (theirs.contains(me) && !friends(me, other)) reqIn.add(names.getOrDefault(other, other)); });
        out.add("friends", friends);
        out.add("reqIn", reqIn);
        out.add("reqOut", reqOut);
        peers(me, name, out, now);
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

    /** Friend actions: "friend" asks (or accepts a request); "unfriend" removes a friend or a request either way. */
    private void friend(String name, JsonObject act) {
        String a = act.has("a") ? act.get("a").getAsString() : "", me = name.toLowerCase(java.util.Locale.ROOT);
        if (!act.has("n")) return;
        String other = act.get("n").getAsString().toLowerCase(java.util.Locale.ROOT);
        names.putIfAbsent(other, act.get("n").getAsString());
        if (a.equals("friend") && !other.equals(me)) asked.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(other);
        if (a.equals("unfriend")) {
            asked.getOrDefault(me, java.util.Set.of()).remove(other);
            asked.getOrDefault(other, java.util.Set.of()).remove(me);
        }
    }

    private boolean friends(String a, String b) {
        return asked.getOrDefault(a, java.util.Set.of()).contains(b) && asked.getOrDefault(b, java.util.Set.of()).contains(a);
    }

    /**
     * The shared state of the others online that each part's audience lets {@code me} see ("peers" by name), and their
     * emotes: audience 1 friends and group, 2 the group, 3 friends; graffiti only from the same world.
     */
    private void peers(String me, String name, JsonObject out, long now) {
        JsonObject peers = new JsonObject();
        JsonArray emotes = new JsonArray();
        String leader = leaderOf(name);
        JsonObject mine = states.get(me);
        seen.forEach((other, t) -> {
            JsonObject st = states.get(other.toLowerCase(java.util.Locale.ROOT));
            if (other.equalsIgnoreCase(name) || st == null || now - t >= 10_000) return;
            boolean friend = friends(me, other.toLowerCase(java.util.Locale.ROOT)), group = leader != null && leader.equals(leaderOf(other));
            JsonObject p = new JsonObject();
            String[][] parts = {{"armorFor", "armor"}, {"cdFor", "cd"}, {"invFor", "inv"}, {"placeFor", "place"}, {"cosFor", "cos", "phrase"}, {"grafFor", "graf"}};
            for (String[] part : parts) {
                int audience = st.has(part[0]) ? st.get(part[0]).getAsInt() : 0;
                if (!(audience == 1 ? friend || group : audience == 2 ? group : audience == 3 && friend)) continue;
                if (part[1].equals("graf") && (mine == null || !st.has("w") || !st.get("w").equals(mine.get("w")))) continue;
                for (int i = 1; i < part.length; i++) if (st.has(part[i])) p.add(part[i], st.get(part[i]));
            }
            if (p.size() > 0) peers.add(other, p);
            if ((friend || group) && st.has("emote")) {
                JsonObject e = new JsonObject();
                e.addProperty("n", other);
                e.addProperty("e", st.get("emote").getAsInt());
                e.addProperty("seq", st.get("emoteSeq").getAsLong());
                e.addProperty("age", now - st.get("emoteSeq").getAsLong());
                emotes.add(e);
            }
        });
        out.add("peers", peers);
        out.add("emotes", emotes);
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

    private static boolean answers(String url) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) java.net.URI.create(url + "/version").toURL().openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            c.getResponseCode();
            c.disconnect();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The relay's base address. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The addresses of the relays this JVM started. */
    private static final java.util.Set<String> OWN = ConcurrentHashMap.newKeySet();

    /**
     * Starts a relay on a free port and points the mod's relay setting (config/velratro-relay.txt) at it; a setting that
     * names another relay which answers (e.g. another start's) is kept, and none is started (null).
     */
    public static VelratroRelay startFor(Path gameDir) {
        try {
            Path f = gameDir.resolve("config").resolve("velratro-relay.txt");
            String set = Files.exists(f) ? Files.readString(f).trim().replaceAll("/+$", "") : "";
            if (!set.isEmpty() && !OWN.contains(set) && answers(set)) return null;
            VelratroRelay r = new VelratroRelay(0, gameDir);
            OWN.add(r.url());
            Files.createDirectories(f.getParent());
            Files.writeString(f, r.url());
            return r;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
