package com.telrario.common.edit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * The client's record of which protocol Axiom accepted on each server.
 *
 * <p>Keyed by server address and persisted across sessions.
 */
final class AxiomVersions {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path file() {
        return Platform.configDir().resolve("telrario").resolve("axiom_versions.json");
    }

    /**
     * Null until first use, then loaded once from disk. If a read fails partway, the entries read
     * before the failure stay, and a later save writes only those.
     */
    private static Map<String, Integer> saved;

    private AxiomVersions() {}

    /** The address of the server we are on, lower-cased for stable keys. */
    static String currentServer() {
        // Null when there is no current server or its address is blank. Every method below ignores
        // a null server.
        ServerData data = Minecraft.getInstance().getCurrentServer();
        return data != null && data.ip != null && !data.ip.isBlank()
                ? data.ip.toLowerCase(Locale.ROOT) : null;
    }

    /** The protocol that answered on this server before, or {@code -1}. */
    static int get(String server) {
        if (server == null) return -1;
        // Unknown servers give -1. Callers only use values above zero.
        return saved().getOrDefault(server, -1);
    }

    /** Records the protocol that answered on this server - unless we knew it already. */
    static void remember(String server, int protocol) {
        // An unchanged protocol skips the disk write.
        if (server == null || saved().getOrDefault(server, -1) == protocol) return;
        saved().put(server, protocol);
        save();
        TelraRioCommon.LOGGER.info("TelraRio edit: Axiom on {} speaks protocol {}; "
                + "remembered for next time", server, protocol);
    }

    /** Forgets the recorded protocol for this server: the server refused it. */
    static void forget(String server) {
        // Nothing is written when nothing was stored for the server.
        if (server == null || saved().remove(server) == null) return;
        save();
    }

    // --- disk ---

    private static Map<String, Integer> saved() {
        if (saved != null) return saved;
        saved = new HashMap<>();
        try {
            if (Files.exists(file())) {
                JsonObject root = JsonParser.parseString(
                        Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    // A value that is not a number throws. The read stops there, leaving the
                    // entries read so far.
                    saved.put(e.getKey(), e.getValue().getAsInt());
                }
            }
        } catch (Exception e) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not read {}", file(), e);
        }
        return saved;
    }

    private static void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Integer> e : saved().entrySet()) {
            root.addProperty(e.getKey(), e.getValue());
        }
        try {
            Files.createDirectories(file().getParent());
            // The whole map is rewritten on each save.
            Files.writeString(file(), GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not save {}", file(), e);
        }
    }
}
