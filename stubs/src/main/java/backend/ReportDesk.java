// Part of the backend stand-in: the report API (POST /reports multipart, POST /reports/status, /reports/thread,
// /reports/thread/send, GET /mods/<id>/latest, DELETE /reports/<id>), kept in memory. Reports with the same mod and
// title fall in one group; a reply set through reply(…) is what the status poll answers.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReportDesk {
    /** One received report. */
    public static final class Report {
        public String id, token, modId, title, kind;
        public JsonObject json;
        public final List<String> attachments = new ArrayList<>();
        public String status = "open", reply, repliedBy, fixedIn;
        public long repliedAt;
        public final List<JsonObject> thread = new ArrayList<>();
    }

    public final Map<String, Report> reports = new ConcurrentHashMap<>();
    /** Latest versions by mod id, answered by /mods/<id>/latest. */
    public final Map<String, JsonObject> latest = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    BackendServer.Response handle(BackendServer.Request req) {
        String[] p = req.path().substring(1).split("/");
        if (p[0].equals("mods") && p.length == 3 && p[2].equals("latest") && req.method().equals("GET")) {
            JsonObject l = latest.get(p[1]);
            return l == null ? BackendServer.Response.error(404, "unknown_mod") : BackendServer.Response.json(200, l);
        }
        if (req.path().equals("/reports") && req.method().equals("POST")) return receive(req);
        if (req.path().equals("/reports/status") && req.method().equals("POST")) return statuses(req);
        if (req.path().startsWith("/reports/thread") && req.method().equals("POST")) return thread(req, req.path().endsWith("/send"));
        if (p.length == 2 && req.method().equals("DELETE")) {
            Report r = reports.get(p[1]);
            if (r == null) return BackendServer.Response.error(404, "not_found");
            if (!r.token.equals(req.headers().get("x-delete-token"))) return BackendServer.Response.error(403, "wrong_token");
            reports.remove(p[1]);
            return BackendServer.Response.json(200, Map.of("deleted", true));
        }
        return BackendServer.Response.error(404, "not_found");
    }

    private BackendServer.Response receive(BackendServer.Request req) {
        Report r = new Report();
        for (Multipart.Part part : Multipart.parse(req)) {
            if (part.name().equals("report")) r.json = JsonParser.parseString(new String(part.data(), StandardCharsets.UTF_8)).getAsJsonObject();
            else r.attachments.add(part.name());
        }
        if (r.json == null || !r.json.has("title") || !r.json.has("mod")) return BackendServer.Response.json(400, Map.of("detail", "no report part"));
        r.modId = r.json.getAsJsonObject("mod").get("id").getAsString();
        r.title = r.json.get("title").getAsString();
        r.kind = r.json.has("kind") ? r.json.get("kind").getAsString() : "bug";
        StringBuilder id = new StringBuilder("R-");
        for (int i = 0; i < 6; i++) id.append("0123456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(random.nextInt(34)));
        r.id = id.toString();
        byte[] t = new byte[16];
        random.nextBytes(t);
        r.token = java.util.HexFormat.of().formatHex(t);
        reports.put(r.id, r);
        long same = reports.values().stream().filter(o -> o.modId.equals(r.modId) && o.title.equalsIgnoreCase(r.title)).count();
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("status", "open");
        group.put("count", same);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.id);
        out.put("deleteToken", r.token);
        out.put("group", group);
        return BackendServer.Response.json(201, out);
    }

    private Report owned(JsonObject e) {
        Report r = e.has("id") ? reports.get(e.get("id").getAsString()) : null;
        return r != null && e.has("token") && r.token.equals(e.get("token").getAsString()) ? r : null;
    }

    private BackendServer.Response statuses(BackendServer.Request req) {
        JsonArray out = new JsonArray();
        for (JsonElement e : JsonParser.parseString(req.text()).getAsJsonObject().getAsJsonArray("reports")) {
            Report r = owned(e.getAsJsonObject());
            if (r == null) continue;
            JsonObject s = new JsonObject();
            s.addProperty("id", r.id);
            s.addProperty("status", r.status);
            if (r.fixedIn != null) s.addProperty("fixedIn", r.fixedIn);
            s.addProperty("answered", r.reply != null);
            if (r.reply != null) {
                s.addProperty("reply", r.reply);
                s.addProperty("repliedAt", r.repliedAt);
                s.addProperty("repliedBy", r.repliedBy);
            }
            out.add(s);
        }
        JsonObject body = new JsonObject();
        body.add("reports", out);
        return BackendServer.Response.json(200, body);
    }

    private BackendServer.Response thread(BackendServer.Request req, boolean send) {
        JsonObject in = JsonParser.parseString(req.text()).getAsJsonObject();
        Report r = owned(in);
        if (r == null) return BackendServer.Response.error(404, "not_found");
        if (send) {
            JsonObject m = new JsonObject();
            m.addProperty("id", r.thread.size() + 1);
            m.addProperty("fromStaff", false);
            m.addProperty("text", in.get("text").getAsString());
            m.addProperty("createdAt", System.currentTimeMillis());
            r.thread.add(m);
        }
        JsonObject out = new JsonObject();
        out.addProperty("state", "open");
        JsonArray messages = new JsonArray();
        r.thread.forEach(messages::add);
        out.add("messages", messages);
        return BackendServer.Response.json(200, out);
    }

    /** A staff answer to a report, as the desk's people give it. */
    public void reply(String id, String text, String by) {
        Report r = reports.get(id);
        r.reply = text;
        r.repliedBy = by;
        r.repliedAt = System.currentTimeMillis();
    }
}
