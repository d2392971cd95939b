package com.brivezo.schematic.persistence;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

/**
 * Reads/writes one placement file per world key, under {@link BuildprintPaths#placements()}.
 * Corrupt files are set aside as {@code .broken} and the {@code .bak} copy is used instead.
 */
public final class PlacementStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<PlacementEntry>>() {}.getType();
    private static final String BACKUP = ".bak";
    private static final String BROKEN = ".broken";

    private PlacementStore() {}

    public static java.nio.file.Path storeDir() { return BuildprintPaths.placements(); }

    public static java.nio.file.Path fileFor(String worldKey) {
        return storeDir().resolve(com.telrario.common.world.WorldKeys.fileStem(worldKey) + ".json");
    }

    public static List<PlacementEntry> load(String worldKey) {
        return read(fileFor(worldKey));
    }

    /**
     * Read a placement file. Nothing assumes it still parses: files are user-editable. An unreadable
     * file is set aside as {@code .broken} and the backup is tried instead, so a saved build isn't
     * silently forgotten without leaving the bad file.
     */
    static List<PlacementEntry> read(java.nio.file.Path file) {
        // An absent file is simply no placements; no backup is tried and nothing is set aside.
        if (!java.nio.file.Files.exists(file)) return new java.util.ArrayList<>();
        List<PlacementEntry> current = parse(file);
        if (current != null) return current;
        // Set the bad file aside under its own name rather than overwriting it with the backup.
        java.nio.file.Path broken = sibling(file, BROKEN);
        try {
            java.nio.file.Files.move(file, broken,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to set aside {}", file, e);
        }
        // parse returns null for a missing backup too, so "no backup" and "unreadable backup" end
        // the same way.
        List<PlacementEntry> backup = parse(sibling(file, BACKUP));
        if (backup == null) {
            Buildprint.LOGGER.warn("Placements in {} are unreadable and there is no backup; kept as {}",
                file, broken);
            return new java.util.ArrayList<>();
        }
        // Put the working set back from the backup.
        try {
            // The live file is rewritten from the backup. If that fails, the backup is still
            // returned, and the next read tries it again.
            write(file, backup);
        } catch (Exception e) {
            Buildprint.LOGGER.error("Failed to put back the backup of {}", file, e);
        }
        Buildprint.LOGGER.warn("Placements in {} are unreadable; restored {} from the backup",
            file, backup.size());
        return backup;
    }

    /**
     * Number of entries with a file in {@code file}, or -1 when it won't read. Unlike
     * {@link #read}, it neither sets aside nor repairs anything.
     */
    static int peekBuilds(java.nio.file.Path file) {
        List<PlacementEntry> entries = parse(file);
        if (entries == null) return -1;
        entries.removeIf(e -> e.file == null || e.file.isBlank());
        return entries.size();
    }

    public static void delete(String worldKey) {
        try {
            java.nio.file.Files.deleteIfExists(fileFor(worldKey));
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to delete placements for {}", worldKey, e);
        }
    }

    /** Saves {@code entries} for {@code worldKey}, or drops the file once that world is empty. */
    public static void save(String worldKey, List<PlacementEntry> entries) {
        try {
            java.nio.file.Files.createDirectories(storeDir());
            store(fileFor(worldKey), entries);
        } catch (Exception e) {
            Buildprint.LOGGER.error("Failed to write placements for {}", worldKey, e);
        }
    }

    /**
     * Write {@code entries} into {@code file}, or delete it once there are none — but first keep
     * the file's current readable contents as its {@code .bak}, the copy {@link #read} falls back
     * to when the live file is corrupt.
     *
     * <p>The rotation only happens when the current file parses and isn't empty: a corrupt one must
     * NOT replace a good backup. An empty set backs up the previous content, then deletes the main
     * file, keeping the backup.
     */
    static void store(java.nio.file.Path file, List<PlacementEntry> entries) throws java.io.IOException {
        List<PlacementEntry> current = parse(file);
        // Rotation requires the current file to parse and be non-empty. A corrupt or empty file
        // never overwrites a good .bak.
        if (current != null && !current.isEmpty()) {
            java.nio.file.Files.copy(file, sibling(file, BACKUP),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        if (entries == null || entries.isEmpty()) {
            // Deleting the live file leaves the .bak, so the last non-empty set can still be
            // recovered.
            java.nio.file.Files.deleteIfExists(file);
        } else {
            write(file, entries);
        }
    }

    /** Temp file + replace, so a crash mid-write can't leave a half-file that reads as corrupt. */
    static void write(java.nio.file.Path file, List<PlacementEntry> entries) throws java.io.IOException {
        // Written next to the target, e.g. "w.json" to "w.json.tmp", so the replace stays within
        // one directory.
        java.nio.file.Path tmp = sibling(file, ".tmp");
        try (java.io.Writer w = java.nio.file.Files.newBufferedWriter(tmp)) {
            GSON.toJson(entries, LIST_TYPE, w);
        }
        com.telrario.common.config.SafeFiles.replace(tmp, file);
    }

    /** The parsed entries, or {@code null} when the file is absent or won't read — so a caller can
     *  tell "empty" from "broken" and act on the difference. */
    private static List<PlacementEntry> parse(java.nio.file.Path file) {
        if (!java.nio.file.Files.exists(file)) return null;
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(file)) {
            List<PlacementEntry> entries = GSON.fromJson(r, LIST_TYPE);
            // Gson yields null for an empty file or a literal null. That counts as unreadable
            // rather than empty, so read sets it aside.
            if (entries == null) return null;
            // Hand-edited rows can be literal nulls, which would NPE every caller.
            entries.removeIf(Objects::isNull);
            return entries;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to read placements from {}", file, e);
            return null;
        }
    }

    private static java.nio.file.Path sibling(java.nio.file.Path file, String suffix) {
        // The suffix is appended to the full name: "w.json" with ".bak" gives "w.json.bak".
        return file.resolveSibling(file.getFileName() + suffix);
    }
}
