package com.telrario.common.ui.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.config.SafeFiles;
import com.telrario.common.platform.Platform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * How the settings screen looks: its style, accent colour, light or dark mode and panel options.
 *
 * <p>Kept in a small {@code ui.json} of its own beside the configs, written the moment something
 * changes. The look is stored only once it has actually been chosen.
 */
public enum Look {

    /** The client's theme does the dressing. */
    MINECRAFT,
    /** The TelraRio look. */
    TELRARIO;

    /**
     * Null until first asked for; load() fills it, and that also sets chosen when the file names a
     * look.
     */
    private static Look current;
    /** Set once a look has been chosen or read from the file. */
    private static boolean chosen;
    /** The accent colour as packed RGB, or null until read or set. */
    private static Integer accent;
    /** The names for the accent swatches, one per entry in {@link #ACCENTS}. */
    public static final String[] ACCENT_NAMES =
            {"blue", "cyan", "green", "purple", "magenta", "red", "orange", "gray"};

    /** The accent swatches, as packed RGB. */
    public static final int[] ACCENTS = {0x3F5F8C, 0x2F7F7A, 0x4A7F35, 0x6B4A9A, 0x9A4A6E, 0x9A4A3A, 0x9A7A2A, 0x5A5A5A};

    /** Whether the panels are drawn light or dark. */
    public enum Mode {
        LIGHT, DARK;

        /** The one the button steps to next, wrapping back round. */
        public Mode next() {
            // Steps by declaration order and wraps: DARK goes back to LIGHT.
            return values()[(ordinal() + 1) % values().length];
        }

        public Component displayName() {
            return Component.translatable("telrario_common.settings.mode." + name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Null until read or set. save() writes theme only once this is non-null, so an untouched
     * install keeps whatever the file had.
     */
    private static Mode mode;
    /** Whether the menu panels let what is behind them show through. */
    private static Boolean panelSeeThrough;
    /** How opaque the screen panels are drawn, in percent. */
    private static Integer panelOpacity;
    /** The panel opacity out of the box, in percent. */
    public static final int DEFAULT_PANEL_OPACITY = 75;

    /** The mode this install is in. Read from {@code theme}, translating the {@code light} flag it replaces. */
    public static Mode mode() {
        if (mode == null) {
            JsonObject root = read();
            // DARK is the fallback when neither key is present or theme names no known mode.
            mode = Mode.DARK;
            if (root.has("theme")) {
                try {
                    // save() writes the name in lower case, so it is upper-cased back before
                    // valueOf. An unknown name throws and lands in the catch.
                    mode = Mode.valueOf(root.get("theme").getAsString().toUpperCase(Locale.ROOT));
                } catch (RuntimeException ignored) {
                    mode = Mode.DARK;
                }
            } else if (root.has("light") && root.get("light").getAsBoolean()) {
                // Older files stored only a light flag.
                mode = Mode.LIGHT;
            }
        }
        return mode;
    }

    public static void setMode(Mode m) {
        // Stored before House.refresh runs.
        mode = m;
        save();
        House.refresh();
    }

    /** Whether the light mode is in use. */
    public static boolean light() {
        return mode() == Mode.LIGHT;
    }

    public static void setLight(boolean on) {
        setMode(on ? Mode.LIGHT : Mode.DARK);
    }

    public static boolean panelSeeThrough() {
        if (panelSeeThrough == null) {
            JsonObject root = read();
            // A missing key means the panels are not see-through.
            panelSeeThrough = root.has("menusSeeThrough") && root.get("menusSeeThrough").getAsBoolean();
        }
        return panelSeeThrough;
    }

    public static void setPanelSeeThrough(boolean on) {
        panelSeeThrough = on;
        save();
    }

    /**
     * How opaque the panels are, kept between 20 and 100 percent so they can't be dialled to nothing.
     */
    public static int panelOpacity() {
        if (panelOpacity == null) {
            JsonObject root = read();
            int percent = DEFAULT_PANEL_OPACITY;
            try {
                if (root.has("panelOpacity")) {
                    percent = root.get("panelOpacity").getAsInt();
                }
            } catch (RuntimeException ignored) {
            }
            // Clamped to 20..100: a stored 5 reads as 20 and 150 as 100. A value that isn't a
            // number keeps the default of 75.
            panelOpacity = Math.max(20, Math.min(100, percent));
        }
        return panelOpacity;
    }

    public static void setPanelOpacity(int percent) {
        // Same range as the read, so the file never holds a value outside 20..100.
        panelOpacity = Math.max(20, Math.min(100, percent));
        save();
    }

    /**
     * The accent as a packed RGB colour, the first swatch until told otherwise. Read from
     * {@code accent} in {@code ui.json}, which is a hex string.
     */
    public static int accent() {
        if (accent == null) {
            accent = ACCENTS[0];
            JsonObject root = read();
            if (root.has("accent")) {
                try {
                    // "#3F5F8C" becomes 0x3F5F8C. An eight-digit value above 7FFFFFFF overflows
                    // parseInt, throws, and falls back to the first swatch.
                    accent = Integer.parseInt(root.get("accent").getAsString().replace("#", ""), 16) & 0xFFFFFF;
                } catch (RuntimeException ignored) {
                    accent = ACCENTS[0];
                }
            }
        }
        return accent;
    }

    /** Swatch or hex alike; only the RGB bits are kept. */
    public static void setAccent(int rgb) {
        // Drops any alpha: 0xFF3F5F8C is kept as 0x3F5F8C.
        accent = rgb & 0xFFFFFF;
        save();
    }

    public Component displayName() {
        return Component.translatable("telrario_common.settings.look." + name().toLowerCase(Locale.ROOT));
    }

    public Look next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public static Look current() {
        if (current == null) {
            current = load();
        }
        return current;
    }

    /** Persisted before this returns. */
    public static void set(Look look) {
        current = look;
        // Without this, choosing MINECRAFT would never be written, because save() skips the look
        // until one is chosen.
        chosen = true;
        save();
    }

    /** {@code ui.json} in the telrario config folder. */
    private static Path file() {
        return Platform.configDir().resolve("telrario").resolve("ui.json");
    }

    private static Look load() {
        JsonObject root = read();
        if (!root.has("look")) {
            // chosen stays false here, so a later save() still leaves "look" out of the file.
            return MINECRAFT;
        }
        try {
            Look picked = valueOf(root.get("look").getAsString().toUpperCase(Locale.ROOT));
            chosen = true;
            return picked;
        } catch (RuntimeException ignored) {
            return MINECRAFT;
        }
    }

    /** The whole file, or an empty object if it is missing or can't be read. */
    private static JsonObject read() {
        Path path = file();
        // A missing file gives an empty object, so every getter falls back to its own default.
        if (!Files.isRegularFile(path)) {
            return new JsonObject();
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (root.isJsonObject()) {
                return root.getAsJsonObject();
            }
        } catch (Exception e) {
            TelraRioCommon.LOGGER.warn("TelraRio: couldn't read {}", path, e);
        }
        return new JsonObject();
    }

    private static void save() {
        Path path = file();
        try {
            // The file is read again and only known keys are rewritten. Keys not yet read into
            // memory keep their stored values, and unknown keys stay.
            JsonObject root = new JsonObject();
            if (Files.isRegularFile(path)) {
                // If the existing file can't be parsed, this throws and nothing is written, so the
                // bad file is kept as it is.
                JsonElement old = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
                if (old.isJsonObject()) {
                    root = old.getAsJsonObject();
                }
            }
            // An old key that is no longer used.
            root.remove("settingsLook");
            // Only once something has been chosen, so a bare "look": "minecraft" never shows up for
            // people who have no opinion yet.
            if (current != null && chosen) {
                root.addProperty("look", current.name().toLowerCase(Locale.ROOT));
            }
            // Only once it is set.
            if (accent != null) {
                // Six upper-case hex digits after '#', e.g. 0x3F5F8C gives "#3F5F8C", the form
                // accent() parses back.
                root.addProperty("accent", String.format(Locale.ROOT, "#%06X", accent));
            }
            // The old name of this key is dropped in favour of the new one.
            root.remove("panelSeeThrough");
            if (panelSeeThrough != null) {
                root.addProperty("menusSeeThrough", panelSeeThrough);
            }
            // Only once asked for.
            if (panelOpacity != null) {
                root.addProperty("panelOpacity", panelOpacity);
            }
            // Replaces the old light flag outright, so the two can never disagree.
            if (mode != null) {
                root.addProperty("theme", mode.name().toLowerCase(Locale.ROOT));
                root.remove("light");
            }
            SafeFiles.writeString(path, root.toString());
        } catch (Exception e) {
            TelraRioCommon.LOGGER.warn("TelraRio: couldn't save {}", path, e);
        }
    }
}
