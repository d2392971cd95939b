package com.telrario.common.ui.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.config.SafeFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The shape of the own presets file, and nothing else.
 *
 * <p>Gson reads the fields directly. A file written before {@code icon} or {@code recentIcons} existed still loads,
 * with those left unset or empty.
 */
final class OwnPresetFile {

    /**
     * With HTML escaping off, preset names holding characters like < or & are written as they are
     * and not as escape codes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The icon of a preset that has none set. */
    static final String DEFAULT_ICON = "minecraft:name_tag";

    static final class Saved {

        /**
         * Null only for the backup. Saved presets without a name are dropped on read.
         */
        String name;

        /** For a backup, what was about to change when it was taken. */
        String before;

        /** When it was kept, in epoch milliseconds. */
        long time;

        JsonObject values;

        /** Unset means the default icon. */
        String icon;

        Saved(String name, String before, long time, JsonObject values) {
            this.name = name;
            this.before = before;
            this.time = time;
            this.values = values;
        }
    }

    List<Saved> saved = new ArrayList<>();

    /** Icons picked recently, offered again when the picker opens. */
    List<String> recentIcons = new ArrayList<>();

    /** The one automatic backup, if any. */
    Saved backup;

    /** The values after the last applied change. */
    JsonObject lastApplied;

    /**
     * What is on disk, or an empty file if it is missing or can't be read.
     */
    static OwnPresetFile read(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return new OwnPresetFile();
        }
        try {
            OwnPresetFile file = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), OwnPresetFile.class);
            // Gson gives null for an empty file.
            if (file == null) {
                return new OwnPresetFile();
            }
            // An explicit null in the file would leave these null. Callers iterate them without
            // checks.
            if (file.saved == null) {
                file.saved = new ArrayList<>();
            }
            if (file.recentIcons == null) {
                file.recentIcons = new ArrayList<>();
            }
            // An entry without its values or a name has nothing to apply or show.
            file.saved.removeIf(s -> s == null || s.values == null || s.name == null || s.name.isBlank());
            if (file.backup != null && file.backup.values == null) {
                file.backup = null;
            }
            return file;
        } catch (IOException | JsonParseException e) {
            TelraRioCommon.LOGGER.warn("Couldn't read {}, starting without saved presets", path, e);
            return new OwnPresetFile();
        }
    }

    void write(Path path) {
        if (path == null) {
            return;
        }
        try {
            // On failure only a log line is written. The in-memory presets stay as they were.
            SafeFiles.writeString(path, GSON.toJson(this));
        } catch (IOException e) {
            TelraRioCommon.LOGGER.error("Couldn't write {}", path, e);
        }
    }

    /**
     * Whether these values are already the backup or one of the saved presets.
     */
    boolean holds(JsonObject now) {
        if (backup != null && backup.values.equals(now)) {
            return true;
        }
        for (Saved s : saved) {
            if (s.values.equals(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the current values as the backup, unless they are already kept or are what the last change applied.
     */
    void before(JsonObject now, String what, long time) {
        // Skipping the values the last change produced keeps the backup at the state before a run
        // of changes. Otherwise a second change would overwrite it with the result of the first.
        if (holds(now) || now.equals(lastApplied)) {
            return;
        }
        // A copy, so later edits to the snapshot can't alter the backup.
        backup = new Saved(null, what, time, now.deepCopy());
    }

    /** Remembers the values after a change; the backup is left as it is. */
    void after(JsonObject now) {
        lastApplied = now.deepCopy();
    }

    Saved save(String name, JsonObject values, long time) {
        Saved preset = new Saved(name, null, time, values.deepCopy());
        saved.add(preset);
        // Once saved as a preset, the same values would otherwise show twice.
        if (backup != null && backup.values.equals(values)) {
            backup = null;
        }
        return preset;
    }

    /** Stores new values into an existing preset. */
    void resave(Saved s, JsonObject values, long time) {
        s.values = values.deepCopy();
        s.time = time;
        if (backup != null && backup.values.equals(values)) {
            backup = null;
        }
    }

    /** The first name from {@code base}, counting up from one past the number of presets, that no preset uses yet. */
    String freeName(IntFunction<String> base) {
        // With 3 presets the search starts at 4, then tries 5 and on while the name is taken,
        // ignoring case. It ends only if base yields a different name for each number.
        for (int number = saved.size() + 1; ; number++) {
            String name = base.apply(number);
            boolean taken = false;
            for (Saved preset : saved) {
                taken |= preset.name.equalsIgnoreCase(name);
            }
            if (!taken) {
                return name;
            }
        }
    }
}
