package com.brivezo.marketplace;

import com.brivezo.Buildprint;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Marketplace downloads in one folder. Which file came from which listing, and that listing's
 * update time, are kept in {@code .downloads.json} there, so a current copy is reused across runs.
 */
public final class MarketDownloads {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final class Entry {
        String file;
        long updatedAt;
    }

    private final Path dir;
    private final Map<String, Entry> entries;

    public MarketDownloads(Path dir) {
        this.dir = dir;
        this.entries = load(dir.resolve(".downloads.json"));
    }

    public Path dir() {
        return dir;
    }

    /**
     * The recorded file of {@code slug}, when it is still there, was recorded for this update
     * time or a later one, and has the listed size (an unknown size, 0, is not checked).
     */
    public synchronized Optional<Path> current(String slug, String baseName, String ext, long updatedAt, long fileSize) {
        Entry e = entries.get(slug);
        if (e == null || e.file == null || e.updatedAt < updatedAt) return Optional.empty();
        Path file = dir.resolve(e.file);
        try {
            if (!Files.isRegularFile(file) || (fileSize > 0 && Files.size(file) != fileSize)) return Optional.empty();
        } catch (Exception ex) {
            return Optional.empty();
        }
        return Optional.of(file);
    }

    /**
     * Where to write {@code slug}'s file: its earlier file, else {@code baseName.ext}, numbered
     * {@code baseName (2).ext} and up while that name is taken by another file.
     */
    public synchronized Path target(String slug, String baseName, String ext) {
        Entry e = entries.get(slug);
        if (e != null && e.file != null) return dir.resolve(e.file);
        Path candidate = dir.resolve(baseName + "." + ext);
        for (int n = 2; Files.exists(candidate); n++) candidate = dir.resolve(baseName + " (" + n + ")." + ext);
        return candidate;
    }

    public synchronized void record(String slug, Path file, long updatedAt) {
        Entry e = new Entry();
        e.file = dir.relativize(file).toString();
        e.updatedAt = updatedAt;
        entries.put(slug, e);
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(".downloads.json"), GSON.toJson(entries));
        } catch (Exception ex) {
            Buildprint.LOGGER.warn("BuildPrint: could not save the marketplace download index", ex);
        }
    }

    private static Map<String, Entry> load(Path index) {
        try {
            if (Files.isRegularFile(index)) {
                Map<String, Entry> read = GSON.fromJson(Files.readString(index),
                        new TypeToken<Map<String, Entry>>() {}.getType());
                if (read != null) return new HashMap<>(read);
            }
        } catch (Exception e) {
            Buildprint.LOGGER.warn("BuildPrint: marketplace download index unreadable, starting over", e);
        }
        return new HashMap<>();
    }
}
