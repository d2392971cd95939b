package com.telrario.common.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.platform.Platform;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers which saves were opened under each folder name, and picks the key a save's data is
 * kept under.
 */
public final class SaveKeys {
    private static final Logger LOG = LoggerFactory.getLogger("TelraRio");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One save as the pool remembers it: its id, seed, and when TelraRio first saw it (unix
     * seconds, or 0 if unknown).
     */
    public record Entry(String id, long seed, long firstSeen) {}

    /** One place's notes: every save opened there, and which of them was opened last. */
    public record Place(String last, Map<String, Entry> saves) {
        public Place {
            // Copied into a LinkedHashMap so the record keeps insertion order and never shares the
            // caller's map; a null map throws.
            saves = new LinkedHashMap<>(saves);
        }
    }

    /** What was settled on, whether the save needs a new id, and why. The reason is what gets logged. */
    public record Decision(String key, boolean newId, String why) {}

    /**
     * Weak, so the cached decision never keeps a stopped server reachable; another server instance
     * misses the cache.
     */
    private static WeakReference<MinecraftServer> decidedFor = new WeakReference<>(null);
    private static String decided;

    private SaveKeys() {}

    /**
     * Which world this folder is, decided once per server and kept. Null means there is no
     * overworld to ask yet. Anything that goes wrong falls back to the folder's own key.
     */
    public static synchronized String key(MinecraftServer server, String folder) {
        if (server == decidedFor.get() && decided != null) {
            return decided;
        }
        // Not cached, so a later call decides once the overworld exists.
        if (server.overworld() == null) {
            return null;
        }

        String key;
        try {
            key = resolve(server, folder);
        } catch (RuntimeException e) {
            LOG.warn("TelraRio couldn't tell which save {} is, keeping its folder's key: {}", folder, e.toString());
            // The fallback key is cached like any other, so the same server won't retry.
            key = WorldKeys.singlePlayer(folder);
        }
        decidedFor = new WeakReference<>(server);
        decided = key;
        return key;
    }

    private static String resolve(MinecraftServer server, String folder) {
        Path file = file();
        Map<String, Place> all = read(file);
        Place place = all.get(folder);
        SaveMatch.Save save = SaveId.read(server);
        Decision decision = decide(place, folder, save);
        
        // renew returns null when the mark can't be written, and the save is then noted with a
        // null id.
        String id = decision.newId() ? SaveId.renew(server) : save.id();
        // A null key means no free candidate was found, so a tagged key is made for this save.
        if (decision.key() == null) {
            decision = new Decision(newKey(place, folder, id, save.seed()), decision.newId(), decision.why());
        }

        // The pointer moves to this key and the whole pool is written back; now is in unix
        // seconds.
        all.put(folder, note(place, decision.key(), id, save.seed(), System.currentTimeMillis() / 1000L));
        write(file, all);

        LOG.info("TelraRio: save {} is {} ({})", folder, decision.key(), decision.why());
        return decision.key();
    }

    static Decision decide(Place place, String folder, SaveMatch.Save save) {
        // Nothing noted at this name yet: the folder's own key.
        if (place == null || place.saves().isEmpty()) {
            // A new id is asked for only if the folder has no mark yet.
            return new Decision(WorldKeys.singlePlayer(folder), save.id() == null, "the first save at this name");
        }

        Map<String, SaveMatch.Known> known = new LinkedHashMap<>();
        
        place.saves().forEach((savedKey, entry) -> known.put(savedKey, new SaveMatch.Known(entry.id(), entry.seed())));

        List<String> keys = new ArrayList<>(place.saves().keySet());

        // A missing or stale pointer falls back to the most recently inserted key; the map is
        // non-empty here, so the index is at least 0.
        String last = place.last() != null && place.saves().containsKey(place.last()) ? place.last() : keys.get(keys.size() - 1);
        long lastFirstSeen = place.saves().get(last).firstSeen();
        // Candidates and used hold the same keys, so any choice that needs a free key comes back
        // null and resolve turns to newKey.
        SaveMatch.Choice c = SaveMatch.choose(known, keys, last, lastFirstSeen, new HashSet<>(keys), save);
        
        return new Decision(c.world(), c.newId(), c.why());
    }

    /**
     * The key for a save that SaveMatch didn't recognise: the folder's key, tagged with the first
     * eight characters of the save's id (or its seed in hex), and numbered if that is taken.
     */
    static String newKey(Place place, String folder, String id, long seed) {
        String base = WorldKeys.singlePlayer(folder);
        if (place == null || place.saves().isEmpty()) return base;

        // The seed stands in when the save has no id.
        String tag = id != null ? id.replace("-", "") : Long.toHexString(seed);
        // E.g. id "0A1B2C3D-4E5F-..." gives tag "0a1b2c3d"; seed -1 gives hex "ffffffffffffffff",
        // cut to "ffffffff".
        tag = tag.toLowerCase(Locale.ROOT).substring(0, Math.min(8, tag.length()));
        String key = base + ":" + tag;

        // Numbering starts at 2: "base:tag", then "base:tag-2", "base:tag-3".
        for (int n = 2; place.saves().containsKey(key); n++) {
            key = base + ":" + tag + "-" + n;
        }

        return key;
    }

    /** The place's notes once this save is remembered: its id kept, and the pointer on it. Pure. */
    static Place note(Place place, String key, String id, long seed, long now) {
        // Copied, so the place passed in is left unchanged.
        Map<String, Entry> saves = place == null ? new LinkedHashMap<>() : new LinkedHashMap<>(place.saves());
        Entry before = saves.get(key);

        // The first sighting is kept when a save is noted again.
        saves.put(key, new Entry(id, seed, before != null && before.firstSeen() > 0 ? before.firstSeen() : now));
        return new Place(key, saves);
    }

    /** The pool's file: every place's notes, in one json file under TelraRio's config folder. */
    static Path file() {
        return Platform.configDir().resolve("telrario").resolve("saves.json");
    }

    static Map<String, Place> read(Path file) {
        try {
            // No file means an empty pool; unreadable json is handled inside parse.
            return Files.exists(file) ? parse(Files.readString(file, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        } catch (IOException e) {
            LOG.warn("TelraRio couldn't read {}: {}", file, e.toString());
            return new LinkedHashMap<>();
        }
    }

    static void write(Path file, Map<String, Place> all) {
        try {
            // The config subfolder may not exist on first use.
            Files.createDirectories(file.getParent());
            Files.writeString(file, toJson(all), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("TelraRio couldn't write {}: {}", file, e.toString());
        }
    }

    static Map<String, Place> parse(String json) {
        Map<String, Place> out = new LinkedHashMap<>();
        try {
            JsonElement root = JsonParser.parseString(json);
            
            if (!root.isJsonObject()) return out;

            for (Map.Entry<String, JsonElement> placeEntry : root.getAsJsonObject().entrySet()) {
                // A malformed place is skipped instead of dropping the whole pool.
                if (!placeEntry.getValue().isJsonObject()) continue;

                JsonObject placeJson = placeEntry.getValue().getAsJsonObject();
                String last = placeJson.has("last") && placeJson.get("last").isJsonPrimitive() ? placeJson.get("last").getAsString() : null;
                Map<String, Entry> saves = new LinkedHashMap<>();

                if (placeJson.has("saves") && placeJson.get("saves").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> saveEntry : placeJson.getAsJsonObject("saves").entrySet()) {
                        if (!saveEntry.getValue().isJsonObject()) continue;

                        JsonObject saveJson = saveEntry.getValue().getAsJsonObject();

                        if (!saveJson.has("seed") || !saveJson.get("seed").isJsonPrimitive()) continue; // its seed is all that isn't optional

                        String id = saveJson.has("id") && saveJson.get("id").isJsonPrimitive() ? saveJson.get("id").getAsString() : null;
                        // a missing firstSeen reads as 0: unknown
                        long first = saveJson.has("firstSeen") && saveJson.get("firstSeen").isJsonPrimitive() ? saveJson.get("firstSeen").getAsLong() : 0L;
                        // A seed or firstSeen that isn't a number throws here; the catch below
                        // keeps only the places already put in out.
                        saves.put(saveEntry.getKey(), new Entry(id, saveJson.get("seed").getAsLong(), first));
                    }
                }

                out.put(placeEntry.getKey(), new Place(last, saves));
            }
        } catch (RuntimeException ignored) {} // a pool that cannot be read is a pool with no notes

        return out;
    }

    static String toJson(Map<String, Place> all) {
        JsonObject root = new JsonObject();
        all.forEach((folder, p) -> {
            JsonObject o = new JsonObject();
            // A null pointer or id is written so that it reads back as null.
            o.addProperty("last", p.last());

            JsonObject saves = new JsonObject();
            p.saves().forEach((key, e) -> {
                JsonObject s = new JsonObject();
                s.addProperty("id", e.id());
                s.addProperty("seed", e.seed());
                s.addProperty("firstSeen", e.firstSeen());
                saves.add(key, s);
            });

            o.add("saves", saves);
            root.add(folder, o);
        });

        return GSON.toJson(root);
    }

    /** Drop the cached decision. */
    static synchronized void forget() {
        // The next key() call decides again, even for the same server.
        decidedFor = new WeakReference<>(null);
        decided = null;
    }
}
