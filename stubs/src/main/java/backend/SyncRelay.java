// Part of the backend stand-in: Build Together sessions, shared files and the live relay between members.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SyncRelay {
    /** One session and its live members. */
    static final class Session {
        String id = UUID.randomUUID().toString(), code, name, ownerSecret, ownerUser;
        boolean shareFiles;
        long expiresAt = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, JsonObject> placements = new LinkedHashMap<>();
        /** Latest state sections of each build, by "x,y,z". */
        final Map<String, Map<String, JsonObject>> states = new LinkedHashMap<>();
    }

    static final class Member {
        String memberId = "m" + UUID.randomUUID().toString().substring(0, 8), name, userId;
        boolean admin, owner;
        final Map<String, List<String>> claims = new LinkedHashMap<>();
        WebSocketLink link;
    }

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, byte[]> filePreviews = new LinkedHashMap<>();

    synchronized BackendServer.Response handle(BackendServer.Request req) {
        String[] p = req.path().substring(1).split("/");
        String m = req.method();
        if (p.length == 2 && p[1].equals("sessions") && m.equals("POST")) return create(req);
        if (p.length >= 3 && p[1].equals("sessions")) {
            Session s = sessions.get(BackendServer.decode(p[2]));
            if (s == null) return BackendServer.Response.error(404, "no_session");
            if (p.length == 6 && p[3].equals("builds") && p[5].equals("state")) {
                Map<String, JsonObject> st = s.states.getOrDefault(BackendServer.decode(p[4]), Map.of());
                return BackendServer.Response.json(200, Map.of("sections", new ArrayList<>(st.values())));
            }
            boolean owner = s.ownerSecret.equals(req.headers().get("x-sync-owner"));
            if (m.equals("GET")) return BackendServer.Response.json(200, view(s, false));
            if (!owner) return BackendServer.Response.error(403, "not_owner");
            if (m.equals("PATCH")) {
                JsonObject body = JsonParser.parseString(req.text()).getAsJsonObject();
                if (body.has("share_files")) s.shareFiles = body.get("share_files").getAsBoolean();
                broadcast(s, op("session_updated", "session", Json.GSON.toJsonTree(view(s, false))), null);
                return BackendServer.Response.json(200, view(s, true));
            }
            if (m.equals("DELETE")) {
                sessions.remove(s.code);
                broadcast(s, op("session_deleted", null, null), null);
                for (Member mem : s.members.values()) if (mem.link != null) mem.link.close();
                return new BackendServer.Response(204, "text/plain", new byte[0]);
            }
        }
        if (p.length >= 3 && p[1].equals("schematics")) {
            String hash = BackendServer.decode(p[2]);
            if (m.equals("GET")) {
                byte[] data = files.get(hash);
                return data == null ? BackendServer.Response.error(404, "not_hosted") : new BackendServer.Response(200, "application/octet-stream", data);
            }
            if (m.equals("PUT")) {
                Session s = sessions.get(req.query().getOrDefault("code", ""));
                if (s == null) return BackendServer.Response.error(404, "no_session");
                if (!s.shareFiles) return BackendServer.Response.error(403, "sharing_off");
                byte[] data = Multipart.parse(req).get(0).data();
                if (p.length == 4 && p[3].equals("preview")) filePreviews.put(hash, data);
                else if (!hash.equals(Marketplace.sha256(data))) return BackendServer.Response.error(400, "hash_mismatch");
                else files.put(hash, data);
                return BackendServer.Response.json(200, Map.of("ok", true));
            }
        }
        return BackendServer.Response.error(404, "not_found");
    }

    private BackendServer.Response create(BackendServer.Request req) {
        JsonObject body = JsonParser.parseString(req.text()).getAsJsonObject();
        Session s = new Session();
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            s.code = code.toString();
        } while (sessions.containsKey(s.code));
        s.name = body.has("name") ? body.get("name").getAsString() : "";
        s.shareFiles = body.has("share_files") && body.get("share_files").getAsBoolean();
        s.ownerSecret = UUID.randomUUID().toString();
        s.ownerUser = req.user();
        sessions.put(s.code, s);
        return BackendServer.Response.json(200, view(s, true));
    }

    private Map<String, Object> view(Session s, boolean owner) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", s.id);
        v.put("code", s.code);
        v.put("join_url", "buildprint://join/" + s.code);
        v.put("name", s.name);
        v.put("share_files", s.shareFiles);
        v.put("is_owner", owner);
        if (owner) v.put("owner_secret", s.ownerSecret);
        v.put("members", members(s));
        v.put("expires_at", s.expiresAt);
        v.put("ttl_days", 7);
        return v;
    }

    private List<Object> members(Session s) {
        List<Object> out = new ArrayList<>();
        for (Member m : s.members.values()) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("member_id", m.memberId);
            v.put("name", m.name);
            v.put("user_id", m.userId);
            v.put("is_admin", m.admin);
            v.put("is_owner", m.owner);
            v.put("claims", m.claims);
            out.add(v);
        }
        return out;
    }

    /** Serves one WebSocket until it closes. */
    void socket(WebSocketLink link) {
        Session session = null;
        Member me = null;
        try {
            for (String text; (text = link.receive()) != null; ) {
                JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
                String op = msg.has("op") ? msg.get("op").getAsString() : "";
                synchronized (this) {
                    if (op.equals("join")) {
                        session = sessions.get(msg.get("code").getAsString());
                        if (session == null) {
                            link.send(error("no_session", "no session with this code", null));
                            continue;
                        }
                        me = new Member();
                        me.link = link;
                        me.name = msg.has("name") ? msg.get("name").getAsString() : "?";
                        me.userId = msg.has("token") ? msg.get("token").getAsString() : null;
                        me.owner = msg.has("owner_secret") && session.ownerSecret.equals(msg.get("owner_secret").getAsString());
                        me.admin = me.owner;
                        session.members.put(me.memberId, me);
                        JsonObject joined = op("joined", "session", Json.GSON.toJsonTree(view(session, me.owner)));
                        joined.addProperty("member_id", me.memberId);
                        JsonArray placements = new JsonArray();
                        session.placements.values().forEach(placements::add);
                        joined.add("placements", placements);
                        link.send(joined.toString());
                        broadcastMembers(session);
                        continue;
                    }
                    if (session == null || me == null) {
                        link.send(error("not_joined", "join first", null));
                        continue;
                    }
                    relay(session, me, op, msg);
                }
            }
        } catch (Exception e) {
            // dropped
        } finally {
            synchronized (this) {
                if (session != null && me != null) {
                    session.members.remove(me.memberId);
                    broadcastMembers(session);
                }
            }
        }
    }

    private void relay(Session s, Member me, String op, JsonObject msg) {
        switch (op) {
            case "ping" -> { }
            case "place" -> {
                JsonObject placement = msg.getAsJsonObject("placement");
                String key = placement.get("placement_key").getAsString();
                JsonObject old = s.placements.get(key);
                if (old != null && old.has("owner_member") && !isMine(old, me) && !me.admin) {
                    me.link.send(error("not_allowed", "only its owner or an admin may move this build", key));
                    return;
                }
                placement.addProperty("owner_member", old != null && old.has("owner_member") ? old.get("owner_member").getAsString() : me.memberId);
                s.placements.put(key, placement);
                // To every member, the sender too: its echo binds the sender's own build to the key.
                broadcast(s, op("placement", "placement", placement), null);
            }
            case "remove" -> {
                String key = msg.get("placement_key").getAsString();
                JsonObject old = s.placements.get(key);
                if (old == null) return;
                if (!isMine(old, me) && !me.admin) {
                    me.link.send(error("not_allowed", "only its owner or an admin may remove this build", key));
                    return;
                }
                s.placements.remove(key);
                s.states.remove(key);
                JsonObject out = op("placement_removed", null, null);
                out.addProperty("placement_key", key);
                out.addProperty("by", me.name);
                broadcast(s, out, me);
            }
            case "promote", "demote" -> {
                Member target = s.members.get(msg.get("member_id").getAsString());
                if (!me.admin || target == null || target.owner) {
                    me.link.send(error("not_allowed", "only admins may change roles", null));
                    return;
                }
                target.admin = op.equals("promote");
                broadcastMembers(s);
            }
            case "claim" -> {
                String key = msg.get("placement_key").getAsString(), material = msg.get("material").getAsString();
                List<String> mine = me.claims.computeIfAbsent(key, k -> new ArrayList<>());
                mine.remove(material);
                if (msg.get("claimed").getAsBoolean()) mine.add(material);
                broadcastMembers(s);
            }
            case "progress" -> {
                JsonObject out = op("progress", "progress", msg.get("progress"));
                out.addProperty("placement_key", msg.get("placement_key").getAsString());
                out.addProperty("progress_by", me.name);
                JsonObject placement = s.placements.get(msg.get("placement_key").getAsString());
                if (placement != null) {
                    placement.add("progress", msg.get("progress"));
                    placement.addProperty("progress_by", me.name);
                    placement.addProperty("progress_at", System.currentTimeMillis());
                }
                broadcast(s, out, me);
            }
            case "state" -> {
                String key = msg.get("placement_key").getAsString();
                Map<String, JsonObject> st = s.states.computeIfAbsent(key, k -> new LinkedHashMap<>());
                if (msg.has("baseline") && msg.get("baseline").getAsBoolean()) st.clear();
                JsonArray sections = new JsonArray();
                for (JsonElement e : msg.getAsJsonArray("sections")) {
                    JsonObject sec = e.getAsJsonObject();
                    sec.addProperty("by", me.name);
                    sec.addProperty("at", System.currentTimeMillis());
                    st.put(sec.get("x").getAsInt() + "," + sec.get("y").getAsInt() + "," + sec.get("z").getAsInt(), sec);
                    sections.add(sec);
                }
                JsonObject out = op("state", "sections", sections);
                out.addProperty("placement_key", key);
                broadcast(s, out, me);
            }
            default -> me.link.send(error("unknown_op", "unknown op " + op, null));
        }
    }

    private static boolean isMine(JsonObject placement, Member me) {
        return placement.get("owner_member").getAsString().equals(me.memberId);
    }

    private void broadcastMembers(Session s) {
        JsonObject out = op("members", "members", Json.GSON.toJsonTree(members(s)));
        broadcast(s, out, null);
    }

    private static void broadcast(Session s, JsonObject msg, Member except) {
        String text = msg.toString();
        for (Member m : s.members.values()) if (m != except && m.link != null && m.link.isOpen()) m.link.send(text);
    }

    private static JsonObject op(String op, String field, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        if (field != null) o.add(field, value);
        return o;
    }

    private static String error(String code, String message, String placementKey) {
        JsonObject o = op("error", null, null);
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (placementKey != null) o.addProperty("placement_key", placementKey);
        return o.toString();
    }
}
