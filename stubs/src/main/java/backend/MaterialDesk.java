// Part of the backend stand-in: shared material lists (POST /materials/lists makes one and answers its code, link
// and edit token; PUT /materials/lists/<code> with the X-Edit-Token header replaces it), kept in memory.
package backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MaterialDesk {
    /** A shared list: the token that may change it and the list as last sent. */
    public record Shared(String token, String json) {}

    /** The shared lists by their code. */
    public final Map<String, Shared> lists = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger();

    /** Whether the site takes shared lists (as it starts); off, every call answers 404 as a site without them. */
    public volatile boolean offered = true;

    BackendServer.Response handle(BackendServer.Request req) {
        if (!offered) return BackendServer.Response.error(404, "not_found");
        String[] p = req.path().substring(1).split("/");
        if (p.length == 2 && p[1].equals("lists") && req.method().equals("POST")) {
            String code = "m" + next.incrementAndGet();
            lists.put(code, new Shared(UUID.randomUUID().toString(), req.text()));
            return answer(201, code, req);
        }
        if (p.length == 3 && p[1].equals("lists") && req.method().equals("PUT")) {
            String code = BackendServer.decode(p[2]);
            Shared list = lists.get(code);
            if (list == null) return BackendServer.Response.error(404, "not_found");
            if (!list.token().equals(req.headers().get("x-edit-token"))) return BackendServer.Response.error(403, "forbidden");
            lists.put(code, new Shared(list.token(), req.text()));
            return answer(200, code, req);
        }
        return BackendServer.Response.error(404, "not_found");
    }

    private BackendServer.Response answer(int status, String code, BackendServer.Request req) {
        String link = "http://" + req.headers().getOrDefault("host", "127.0.0.1") + "/materials/" + code;
        return BackendServer.Response.json(status, Map.of("code", code, "share_url", link, "edit_token", lists.get(code).token()));
    }
}
