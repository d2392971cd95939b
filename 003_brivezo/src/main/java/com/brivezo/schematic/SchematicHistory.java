package com.brivezo.schematic;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Persists the schematic library's "recently opened" and "favorite" lists to a small
 * JSON file.
 *
 * <p>Entries are stored as normalized absolute paths so relative vs absolute paths
 * don't create duplicate rows. Entries that are no longer regular files are filtered
 * out on read.
 */
public final class SchematicHistory {
    private static final int MAX_RECENT = 24;

    private static final class Data {
        List<String> recent = new ArrayList<>();
        List<String> favorites = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Data data;

    private SchematicHistory() {
    }

    /** Push {@code path} to the front of the recent list, capping at {@link #MAX_RECENT}. */
    public static synchronized void recordOpened(Path path) {
        if (path == null) return;
        String key = key(path);
        Data d = data();
        // Removing first means reopening a file moves it to the front instead of adding a second
        // row.
        d.recent.remove(key);
        d.recent.add(0, key);
        // With 24 entries already held, opening a new file drops the last and oldest one.
        while (d.recent.size() > MAX_RECENT) {
            d.recent.remove(d.recent.size() - 1);
        }
        save();
    }

    public static synchronized boolean isFavorite(Path path) {
        return path != null && data().favorites.contains(key(path));
    }

    /** Toggle favorite status for {@code path} and persist. Returns the new state. */
    public static synchronized boolean toggleFavorite(Path path) {
        if (path == null) return false;
        String key = key(path);
        Data d = data();
        boolean nowFavorite;
        // remove reports whether the key was present, so one call both tests the favorite and
        // clears it.
        if (d.favorites.remove(key)) {
            nowFavorite = false;
        } else {
            d.favorites.add(key);
            nowFavorite = true;
        }
        save();
        return nowFavorite;
    }

    /** Existing files from the recent list, in most-recent-first order. */
    public static synchronized List<Path> recentPaths() {
        return toExistingPaths(data().recent);
    }

    /** Existing files from the favorites list. Order follows insertion. */
    public static synchronized List<Path> favoritePaths() {
        return toExistingPaths(data().favorites);
    }

    private static Path file() {
        return BuildprintPaths.library();
    }

    private static synchronized Data data() {
        if (data == null) {
            load();
        }
        return data;
    }

    private static void load() {
        Path f = file();
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f)) {
                data = GSON.fromJson(r, Data.class);
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Failed to read buildprint library.json, starting fresh", e);
            }
        }
        // Gson yields null for an empty file, and a failed read also leaves data null. Either way
        // the next save rewrites the file from this fresh state.
        if (data == null) data = new Data();
        // Defensive: older / hand-edited files may be missing list fields.
        if (data.recent == null) data.recent = new ArrayList<>();
        if (data.favorites == null) data.favorites = new ArrayList<>();
    }

    private static void save() {
        try {
            Path f = file();
            if (f.getParent() != null) {
                Files.createDirectories(f.getParent());
            }
            try (Writer w = Files.newBufferedWriter(f)) {
                GSON.toJson(data, w);
            }
        } catch (Exception e) {
            // A failed write is only logged, and the in-memory lists keep the change for this
            // session.
            Buildprint.LOGGER.warn("Failed to write buildprint library.json", e);
        }
    }

    private static String key(Path path) {
        // A relative path resolves against the working directory before normalizing, so
        // "a/../b.litematic" and its absolute form share one key.
        return path.toAbsolutePath().normalize().toString();
    }

    /**
     * Missing files are only hidden. Their keys stay stored, keep their slot under the recent cap,
     * and show again if the file returns.
     */
    private static List<Path> toExistingPaths(List<String> keys) {
        List<Path> out = new ArrayList<>();
        for (String k : keys) {
            Path p = Path.of(k);
            if (Files.isRegularFile(p)) {
                out.add(p);
            }
        }
        return out;
    }
}
