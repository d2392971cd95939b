package com.telrario.common.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * The per-place world record, stored as versioned JSON.
 *
 * <p>Holds the known worlds of one place, their aliases ({@link World#sameAs}), server
 * bindings and recorded worldgen signs. Reading is forward-compatible: a newer file keeps its
 * version, an older one is migrated, and a corrupt one yields a fresh single-world manifest.
 */
public final class WorldManifest {

    /** Current save-format version. */
    public static final int VERSION = 1;

    /** The canonical world key for the main world. */
    public static final String MAIN = "main";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Migrations: index {@code i} upgrades version {@code i+1} to
     * {@code i+2}. Empty at v1. */
    private static final List<UnaryOperator<JsonObject>> MIGRATIONS = List.of();

    /**
     * read sets this to VERSION, except for a newer file, which keeps its own number so writing it
     * back never relabels it.
     */
    public int version = VERSION;

    /** Place id this manifest belongs to. */
    public String place;

    /** The known worlds, each with its canonical id {@link World#id}. */
    public List<World> worlds = new ArrayList<>();

    /** Key of the last world. */
    public String last;

    /** Result of {@link #read}: the manifest, whether the file had a newer version, and whether migrations ran. */
    public record Loaded(WorldManifest manifest, boolean newer, boolean upgraded) {}

    /** A fresh single-world manifest for a place with no file yet. */
    public static WorldManifest fresh(String place, long now) {
        WorldManifest m = new WorldManifest();
        m.place = place;
        m.worlds.add(new World(MAIN, now));
        return m;
    }

    /** Parse JSON, migrating up to {@link #VERSION}. Corrupt → fresh single-world manifest. */
    public static Loaded read(String json, String place, long now) {
        // A missing or blank file counts as "no file yet", so it is reported as neither newer nor
        // upgraded.
        if (json == null || json.isBlank()) return new Loaded(fresh(place, now), false, false);
        JsonObject root;
        try {
            var element = JsonParser.parseString(json);
            if (!element.isJsonObject()) return new Loaded(fresh(place, now), false, false);
            root = element.getAsJsonObject();
        } catch (RuntimeException ignored) {
            return new Loaded(fresh(place, now), false, false);
        }
        // A missing or non-primitive version is taken as 1, the first format.
        int format;
        try {
            format = root.has("version") && root.get("version").isJsonPrimitive()
                    ? root.get("version").getAsInt() : 1;
        } catch (RuntimeException ignored) {
            return new Loaded(fresh(place, now), false, false);
        }
        if (format < 1) return new Loaded(fresh(place, now), false, false);
        boolean newer = format > VERSION;
        boolean upgraded = false;
        while (format < VERSION) {
            // Version v uses index v-1, e.g. a v1 file would apply index 0 to reach v2; with
            // VERSION at 1 the loop never runs.
            root = MIGRATIONS.get(format - 1).apply(root);
            upgraded = true;
            format++;
        }
        WorldManifest manifest;
        try {
            manifest = GSON.fromJson(root, WorldManifest.class);
        } catch (RuntimeException ignored) {
            return new Loaded(fresh(place, now), false, false);
        }
        // An explicit JSON null overrides the field initializer, so nulls are repaired here.
        if (manifest.worlds == null) manifest.worlds = new ArrayList<>();
        // a usable manifest has at least one world with valid fields — sanitise the list and
        // every world in it; an empty list gets a single MAIN world
        manifest.worlds.removeIf(world -> world == null || world.id == null || world.id.isBlank());
        for (World world : manifest.worlds) {
            if (world.dimensions == null) world.dimensions = new ArrayList<>();
            if (world.signs == null) world.signs = new LinkedHashMap<>();
            // Null sign values are removed so callers can read every sign without a null check.
            world.signs.values().removeIf(Objects::isNull);
        }
        if (manifest.worlds.isEmpty()) manifest.worlds.add(new World(MAIN, now));
        if (manifest.place == null) manifest.place = place;
        // Never re-version a newer file: it keeps ITS version number.
        if (!newer) manifest.version = VERSION;
        return new Loaded(manifest, newer, upgraded);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public World world(String id) {
        // Ids are non-null after read; with duplicate ids the first in list order wins.
        for (World w : worlds) if (w.id.equals(id)) return w;
        return null;
    }

    /**
     * The world a possibly-aliased {@code id} resolves to, following {@link World#sameAs}
     * for at most 8 hops; a broken chain stops at the last world found, and an unknown id
     * resolves to itself.
     */
    public String resolve(String id) {
        World current = world(id);
        int hops = 0;
        // The 8-hop cap ends alias cycles: with a sameAs b and b sameAs a, the loop stops after 8
        // hops at whichever world it reached.
        while (current != null && current.sameAs != null && hops++ < 8) {
            World next = world(current.sameAs);
            if (next == null) break;
            current = next;
        }
        // An unknown id comes back unchanged, not as null.
        return current == null ? id : current.id;
    }

    /** Add an additional world with a fresh id; returns it. */
    public World add(long now) {
        // Numbering starts at size+1, so a manifest holding only main gets "world-2"; a taken id
        // counts upward until a free one is found.
        int n = worlds.size() + 1;
        String id = "world-" + n;
        while (world(id) != null) id = "world-" + (++n);
        World w = new World(id, now);
        worlds.add(w);
        return w;
    }

    /**
     * The world already bound to {@code serverId}, resolved through {@link
     * World#sameAs} aliases — or {@code null} when that server has never been
     * seen. Unlike {@link #forServer} it changes nothing.
     */
    public String withServerId(String serverId) {
        for (World candidate : worlds) {
            // serverId must not be null. When several worlds carry the same id, the first in list
            // order answers.
            if (serverId.equals(candidate.serverId)) {
                return resolve(candidate.id);
            }
        }
        return null;
    }

    /**
     * Map a connected server (its address id {@link World#serverId}) to a
     * world.
     *
     * <ul>
     *   <li>A server already bound → its world, whether or not it is current
     *       (picking another server later must NOT rebind the first).</li>
     *   <li>{@code current} resolves to a world not yet bound to any server
     *       → claim it.</li>
     *   <li>Otherwise → a fresh world: this server's own.</li>
     * </ul>
     *
     * @param serverName the server's display address, or {@code null} when it
     *        is unknown; it is stored as the world's {@link World#serverName}
     *        (a blank name is stored as {@code null}).
     */
    public String forServer(String serverId, String serverName, String current, long now) {
        String name = serverName == null || serverName.isBlank() ? null : serverName;
        for (World w : worlds) {
            // keyed by the stable id alone — a renamed server keeps its world
            if (serverId.equals(w.serverId)) {
                // The display name is refreshed on every connect, including to null when none is
                // given.
                w.serverName = name;
                return resolve(w.id);
            }
        }
        // current is resolved through aliases first, so the claim lands on the canonical world and
        // not on an alias.
        World cur = current == null ? null : world(resolve(current));
        if (cur != null && cur.serverId == null) {
            cur.serverId = serverId;
            cur.serverName = name;
            return cur.id;
        }
        World w = add(now);
        w.serverId = serverId;
        w.serverName = name;
        return w.id;
    }

    /** Ids of the worlds that are neither aliases nor games — the match candidates. */
    public List<String> candidates() {
        List<String> out = new ArrayList<>();
        for (World world : worlds) {
            // Aliases are excluded because they resolve to another world; games because they are
            // not real places.
            if (world.sameAs == null && !world.game) out.add(world.id);
        }
        return out;
    }

    /** One world record. */
    public static final class World {
        /** Canonical id ({@link WorldManifest#MAIN} for main). */
        public String id;
        public String name;
        public long firstSeen;
        /** Dimension ids this world spans (e.g. {@code minecraft:the_end}). */
        public List<String> dimensions = new ArrayList<>();
        /**
         * Id of the world this one is an alias of, followed by {@link #resolve};
         * {@code null} = not an alias.
         */
        public String sameAs;
        /**
         * This world's server address id when it is a multiplayer server, else {@code null}.
         */
        public String serverId;
        /**
         * True when this world is a <em>game</em> rather than an actual place; such worlds
         * are left out of {@link #candidates}.
         */
        public boolean game;
        /**
         * The server's display address as last given to {@link #forServer}; {@code null}
         * when unknown or not a server. Human-readable only — {@link #serverId} stays the key.
         */
        public String serverName;
        /** This world's recorded worldgen signs, by key. */
        public Map<String, Sign> signs = new LinkedHashMap<>();
        /** The height backend this world was filed with; {@code null} when not recorded. */
        public String backend;

        /**
         * The public no-arg constructor lets Gson build the object so the field initializers run,
         * and fields absent from the JSON keep their empty list and map.
         */
        public World() {
        }

        World(String id, long firstSeen) {
            this.id = id;
            this.firstSeen = firstSeen;
        }
    }

    /**
     * What was observed of a world's worldgen; equality is answered by {@link WorldSign#compare}.
     */
    public static final class Sign {
        /** World seed. */
        public long seed;
        /** Whether generation was flat. */
        public boolean flat;
        /** The generator's sea level. */
        public int seaLevel;
        /** The server address id this sign came from, if any. */
        public String serverId;
        public Map<String, String> ids;
        /** The in-game age when the clues below were taken; 0 when none were. */
        public long age;
        /** Our own clock at that moment. */
        public long ageAt;
        /** The spawn point recorded with the age clue. */
        public String spawn;

        public Sign() {}

        public Sign(long seed, boolean flat, int seaLevel) {
            this.seed = seed;
            this.flat = flat;
            this.seaLevel = seaLevel;
        }
    }

}
