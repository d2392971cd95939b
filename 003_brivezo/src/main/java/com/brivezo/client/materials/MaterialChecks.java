package com.brivezo.client.materials;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.schematic.LoadedSchematic;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Per-schematic notes in the material list: steps marked done, entries
 * marked gathered (you own them, keep them out of the shopping list), and
 * which list is gathering for you. Stored next to the other buildprint
 * data, as {@code material_checks.json}:
 *
 * <pre>{ "&lt;schematic key&gt;": { "done": ["row", ...], "removed": [...], "gather": true } }</pre>
 *
 * A row is a plain id, or {@code raw|&lt;id>} for a crafting chain step.
 * {@code done} ticks steps 1:1, {@code removed} gathers whole entries. The
 * key is the schematic file's absolute path.
 *
 * <p>At most one list is "gathering". The flag lives with each schematic's
 * checks, so it survives restarts.
 */
public final class MaterialChecks {
    private MaterialChecks() {}

    public static final class Entry {
        /** Steps marked done. */
        public Set<String> done = new LinkedHashSet<>();
        /** Entries gathered whole - you own them, no need to shop them. */
        public Set<String> removed = new LinkedHashSet<>();
        /** This list is gathering for you (only one at a time). */
        public boolean gather;
        /** Where the gathered items wait. */
        public String gatherAt;

        /**
         * gatherAt is not counted, so an entry that holds only a location is dropped by save.
         */
        boolean isEmpty() {
            return done.isEmpty() && removed.isEmpty() && !gather;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type TYPE = new TypeToken<Map<String, Entry>>() {}.getType();

    /**
     * Null until the first lookup loads the file. The TreeMap keeps the saved keys in sorted
     * order.
     */
    private static Map<String, Entry> all;

    /** The checks of a schematic, by key. Loads on first use; the entry is
     *  created empty if there are none, so callers can write to it - call
     *  {@link #save} after changes finish. */
    public static Entry of(String key) {
        if (all == null) load();
        // The new entry goes into the map at once, so writes to it are kept. Save drops it again
        // if it is still empty.
        return all.computeIfAbsent(key, k -> new Entry());
    }

    private static void load() {
        // Assigned before reading, so a missing or unreadable file leaves an empty map, and load
        // is not tried again.
        all = new TreeMap<>();
        Path f = file();
        if (!Files.isRegularFile(f)) return;
        try {
            Map<String, Entry> res = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), TYPE);
            if (res == null) return;
            res.forEach((k, v) -> {
                // An explicit null entry or null set in the file is skipped or replaced, so
                // callers never see a null set.
                if (v == null) return;
                if (v.done == null) v.done = new LinkedHashSet<>();
                if (v.removed == null) v.removed = new LinkedHashSet<>();
                all.put(k, v);
            });
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Couldn't read the material checklist, starting empty", e);
        }
    }

    private static Path file() {
        return BuildprintPaths.root().resolve("material_checks.json");
    }

    /** The key of a loaded schematic: its file's absolute path when it has
     *  one, otherwise a {@code build:} tag with its display name. */
    public static String keyFor(LoadedSchematic ls) {
        // Normalized so the same file reached through different paths shares one key. Builds
        // without a file share a key when their display names match.
        return ls.sourcePath() != null
                ? ls.sourcePath().toAbsolutePath().normalize().toString()
                : "build:" + ls.displayName();
    }

    /** The row id for a list entry: plain entries are stored as-is,
     *  raw-material entries with a {@code raw|} prefix. */
    public static String row(String id, boolean raw) {
        // Example: row("minecraft:stone", true) gives "raw|minecraft:stone".
        return raw ? "raw|" + id : id;
    }

    /** The key of the list that's gathering for you, if any. */
    public static String gathering() {
        if (all == null) load();
        // If the file flags more than one list, the lowest key in sort order wins.
        for (Map.Entry<String, Entry> e : all.entrySet()) {
            if (e.getValue().gather) return e.getKey();
        }
        return null;
    }

    /** Set (or clear) the one gathering list - every other loses the flag. */
    public static void gatherFor(String key) {
        if (all == null) load();
        // Clearing every entry first keeps at most one flag set. The location is reset too, even
        // when the same key is picked again.
        for (Entry e : all.values()) {
            e.gather = false;
            e.gatherAt = null;
        }
        if (key != null) of(key).gather = true;
        save();
    }

    /** Where the gathering list's items wait, as recorded. */
    public static String gatheringAt() {
        String key = gathering();
        return key == null ? null : of(key).gatherAt;
    }

    /** Record where a list's gathered items wait. */
    public static void gatherAt(String key, String at) {
        // Unless this list is gathering or has ticks, save drops the entry right away and the
        // location is lost.
        of(key).gatherAt = at;
        save();
    }

    /** Persist the checklist. Empty entries are dropped - a schematic with
     *  no notes shouldn't linger in the file. */
    public static void save() {
        if (all == null) return;
        // Removed entries are detached from the map. An Entry obtained earlier from of must be
        // fetched again before further writes are kept.
        all.values().removeIf(Entry::isEmpty);
        Path f = file();
        try {
            com.telrario.common.config.SafeFiles.writeString(f, GSON.toJson(all, TYPE));
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Couldn't save the material checklist", e);
        }
    }
}
