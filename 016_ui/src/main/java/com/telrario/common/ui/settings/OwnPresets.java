/*
 * Keeps the player's own presets and one automatic backup in an OwnPresetFile loaded lazily from a
 * path, and shows them as rows of a settings tab. Values go out through snapshot, which reads
 * every presetable setting into JSON keyed by preset key, and come back through preset, which
 * types each JSON entry against the setting it names. Callers wrap an applied change in before and
 * after so the backup holds what was there. Every edit made from a row goes through change, which
 * writes the file, rebuilds the tab's rows and rebuilds the open settings screen.
 */
package com.telrario.common.ui.settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.icons.IconNames;
import com.telrario.common.ui.icons.IconPicker;
import com.telrario.common.ui.vanilla.PopupList;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The tab of the player's own saved presets and the automatic backup, all stored in one file.
 */
final class OwnPresets {

    /**
     * Source of the tabs and rows that snapshot reads, and of find, which maps a stored key back
     * to its setting.
     */
    private final Settings settings;

    /**
     * Handed straight to OwnPresetFile.read and write, which treat a null path as no file at all.
     */
    private final Path path;

    /**
     * Null until file() first runs; after that the same object collects every edit in memory until
     * it is written.
     */
    private OwnPresetFile file;

    /** One entry of a preset row's menu. */
    record MenuLine(PopupList.Item item, Runnable run) {}

    /**
     * The rows this class put into the tab, so rows can take out exactly these and leave the tab's
     * other rows in place.
     */
    private final List<Setting> added = new ArrayList<>();

    /** The tint the icon picker uses. */
    static final int ICON_RGB = 0x6AA9FF;

    OwnPresets(Settings settings, Path path) {
        this.settings = settings;
        this.path = path;
    }

    private OwnPresetFile file() {
        if (file == null) {
            file = OwnPresetFile.read(path);
        }
        return file;
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("telrario_common.settings.own." + key, args);
    }

    /**
     * The current value of every setting a preset can hold, by preset key; locked ones are left out.
     */
    JsonObject snapshot() {
        JsonObject out = new JsonObject();
        for (SettingsTab tab : settings.tabs) {
            for (Setting s : tab.rows) {
                String key = Preset.key(s);
                // A null key means the setting can't be held by a preset; the has check lets the
                // first setting met for a key win when two tabs share one.
                if (key == null || s.locked || out.has(key)) {
                    continue;
                }
                JsonElement v = read(s);
                if (v != null) {
                    out.add(key, v);
                }
            }
        }
        return out;
    }

    /** The value of one setting as JSON, or null if its kind holds none. */
    private static JsonElement read(Setting s) {
        return switch (s.kind) {
            case TOGGLE -> new JsonPrimitive(s.toggleGet.getAsBoolean());
            case CHOICE -> {
                int i = s.chosen.getAsInt();
                // The option is stored by its String.valueOf, the same form typed matches on when
                // reading back; an index out of range yields null, which snapshot skips.
                yield i >= 0 && i < s.values.size() ? new JsonPrimitive(String.valueOf(s.values.get(i))) : null;
            }
            case SLIDER, COLOR -> new JsonPrimitive(s.number.getAsInt());
            case NUMBER -> new JsonPrimitive(s.decimal.getAsDouble());
            case STRINGS -> {
                JsonArray a = new JsonArray();
                for (String x : s.strings.get()) {
                    a.add(x);
                }
                yield a;
            }
            case ITEMS -> {
                JsonArray a = new JsonArray();
                for (int i = 0; i < s.items.size(); i++) {
                    // One boolean per item, by position: with three items and only the second on,
                    // this gives [false, true, false].
                    a.add(s.itemOn.test(i));
                }
                yield a;
            }
            default -> null;
        };
    }

    /** Typed against the setting it lands in, so an entry that no longer fits is dropped rather than crashing. */
    private Preset preset(JsonObject values) {
        // Linked so the typed values keep the order they had in the file.
        Map<String, Object> typed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            Setting s = settings.find(e.getKey());
            if (s == null || s.locked) {
                continue;
            }
            // A value of the wrong JSON shape, such as an array where a boolean is expected,
            // throws here; that entry alone is dropped.
            try {
                Object v = typed(s, e.getValue());
                if (v != null) {
                    typed.put(e.getKey(), v);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return Preset.own(settings, typed);
    }

    private static Object typed(Setting s, JsonElement v) {
        return switch (s.kind) {
            case TOGGLE -> v.getAsBoolean();
            case CHOICE -> {
                String name = v.getAsString();
                for (Object option : s.values) {
                    if (String.valueOf(option).equals(name)) {
                        yield option;
                    }
                }
                // Not one of the current choices.
                yield null;
            }
            case SLIDER, COLOR -> v.getAsInt();
            case NUMBER -> v.getAsDouble();
            case STRINGS -> {
                List<String> list = new ArrayList<>();
                for (JsonElement x : v.getAsJsonArray()) {
                    list.add(x.getAsString());
                }
                yield list;
            }
            case ITEMS -> {
                JsonArray a = v.getAsJsonArray();
                // A different length means the positions no longer line up with the items, so the
                // whole entry is dropped.
                if (a.size() != s.items.size()) {
                    yield null;
                }
                boolean[] on = new boolean[a.size()];
                for (int i = 0; i < on.length; i++) {
                    on[i] = a.get(i).getAsBoolean();
                }
                yield on;
            }
            default -> null;
        };
    }

    /**
     * Read before anything is applied, so the backup is of what was there and not of what was asked. The summary is
     * the change about to happen.
     */
    void before(Component what) {
        // OwnPresetFile.before leaves the backup alone when this snapshot is already held or
        // equals the values the last change applied.
        file().before(snapshot(), what.getString(), System.currentTimeMillis());
    }

    /** Remembers the values once a change is applied and writes the file. */
    void after() {
        file().after(snapshot());
        // Uses the field directly, which is safe only because the file() call just above has
        // loaded it.
        file.write(path);
    }

    /** Rebuilds the tab's rows: the caption, the backup, the saved presets and the save button. */
    void rows(SettingsTab tab) {
        // Removing the earlier rows first lets rows be called again after every change without
        // doubling them.
        tab.rows.removeAll(added);
        added.clear();
        OwnPresetFile f = file();

        added.add(new Setting(SettingKind.CAPTION, t("caption"), null));

        if (f.backup != null) {
            OwnPresetFile.Saved b = f.backup;
            Setting s = tile(t("backup"), Component.translatable("telrario_common.settings.own.backup.desc", b.before), b);
            s.backup = true;
            s.summary = t("backup.summary", b.before);
            s.iconName = "minecraft:recovery_compass";
            // The list is built anew each time the menu is asked for, so the actions always see
            // the file as it is then.
            s.menu = () -> List.of(
                    new MenuLine(new PopupList.Item(t("keep")), () -> name(t("keep.title"),
                            f.freeName(n -> t("default_name", n).getString()), name -> {
                                // This runs inside change, through name, so the file is written
                                // and the rows rebuilt after the backup becomes a preset.
                                f.save(name, b.values, System.currentTimeMillis());
                                f.backup = null;
                            })),
                    new MenuLine(PopupList.Item.confirmed(t("delete"), t("delete.confirm"))
                    , () -> change(() -> f.backup = null))
            );
            added.add(s);
        }

        for (OwnPresetFile.Saved p : f.saved) {
            Setting s = tile(Component.literal(p.name), t("saved.desc"), p);
            // Shown as a medium-style date in the system time zone.
            s.summary = t("saved.summary", DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                    .format(Instant.ofEpochMilli(p.time).atZone(ZoneId.systemDefault())));
            s.iconName = p.icon != null ? p.icon : OwnPresetFile.DEFAULT_ICON;
            s.menu = () -> List.of(
                    new MenuLine(PopupList.Item.confirmed(t("resave"), t("resave.confirm")),
                            () -> change(() -> f.resave(p, snapshot(), System.currentTimeMillis()))),
                    new MenuLine(new PopupList.Item(t("icon")), () -> icon(p)),
                    new MenuLine(new PopupList.Item(t("rename")), () -> name(t("rename.title"), p.name, name -> p.name = name)),
                    new MenuLine(PopupList.Item.confirmed(t("delete"), t("delete.confirm")),
                            () -> change(() -> f.saved.remove(p)))
            );
            added.add(s);
        }

        Setting save = new Setting(SettingKind.PRESET, t("save"), t("save.desc"));
        save.summary = t("save.summary");
        save.iconName = "minecraft:writable_book";
        // The snapshot is taken when the name is confirmed, not when the row is built.
        save.press = () -> name(t("save.title"), f.freeName(n -> t("default_name", n).getString()),
                name -> f.save(name, snapshot(), System.currentTimeMillis()));
        added.add(save);

        tab.rows.addAll(added);
    }

    private void icon(OwnPresetFile.Saved p) {
        Screen over = Screens.current();
        OwnPresetFile f = file();
        Screens.open(new IconPicker(over, t("icon.title", p.name), p.icon != null ? p.icon : OwnPresetFile.DEFAULT_ICON,
                ICON_RGB, f.recentIcons, picked -> change(() -> {
                    p.icon = picked;
                    f.recentIcons = IconNames.remember(f.recentIcons, picked);
                })).withDefault(t("icon.default"), t("icon.default.desc")));
    }

    /**
     * A preset row for the given saved values.
     */
    private Setting tile(Component name, Component tip, OwnPresetFile.Saved saved) {
        Setting s = new Setting(SettingKind.PRESET, name, tip);
        // The preset is typed once, while the row is built, so a row goes stale after its values
        // change until rows runs again, which change does.
        s.preset = preset(saved.values);
        return s;
    }

    private void name(Component title, String start, Consumer<String> keep) {
        Screen over = Screens.current();
        // keep runs only once the dialog hands back a name, and then inside change so the result
        // is saved and shown.
        Screens.open(new PresetNameDialog(title, over, start, name -> change(() -> keep.accept(name))));
    }

    /** Applies an edit, writes the file and refreshes the rows and the open settings screen. */
    private void change(Runnable edit) {
        // The edit runs first, so the file written next and the rows rebuilt after it both reflect
        // it.
        edit.run();
        file().write(path);
        // Rows are rebuilt only when the settings have a presets tab to put them in.
        if (settings.presetsTab != null) {
            rows(settings.presetsTab);
        }
        Screen open = Screens.current();
        // Only a settings screen is rebuilt; any other open screen is left as it is.
        if (open instanceof SettingsScreen s) {
            s.rebuild();
        }
    }
}
