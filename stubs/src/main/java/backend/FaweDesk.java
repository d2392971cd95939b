// Part of the backend stand-in: a FAWE schematic paste site (POST /fawe/upload.php?<key>, multipart part
// "schematicFile" named <key>.schem), kept in memory; the game server would load a file by its key from here.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FaweDesk {
    /** Uploaded schematics by their key (the file's name without ".schem"). */
    public final Map<String, byte[]> schematics = new ConcurrentHashMap<>();

    BackendServer.Response handle(BackendServer.Request req) {
        if (!req.method().equals("POST") || !req.path().equals("/fawe/upload.php")) return BackendServer.Response.error(404, "not_found");
        for (Multipart.Part part : Multipart.parse(req)) {
            String name = part.fileName();
            if (part.name().equals("schematicFile") && name != null && name.endsWith(".schem")) {
                schematics.put(name.substring(0, name.length() - ".schem".length()), part.data());
                return new BackendServer.Response(200, "text/plain", "Success".getBytes(StandardCharsets.UTF_8));
            }
        }
        return new BackendServer.Response(400, "text/plain", "No schematic file".getBytes(StandardCharsets.UTF_8));
    }
}
