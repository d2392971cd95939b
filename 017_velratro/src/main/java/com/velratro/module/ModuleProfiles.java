/*
 * Keeps up to ten named settings sets for one module, each a JSON snapshot keyed by setting id
 * with the keybind left out. The selected set's live values sit in the module's settings; its data
 * entry is refreshed by keep before switching, creating or deleting, while save always snapshots
 * the live values for the selected slot. Switching applies the stored set to the settings, calls
 * settingsChanged and saves the config.
 */
package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.config.Draft;
import com.velratro.gui.PreviewProfiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Наборы настроек модуля — профили. Клавиша общая для всех профилей
 * и в наборы не попадает.
 */
public final class ModuleProfiles implements PreviewProfiles {
    private final Module module;
    /**
     * names and data are parallel lists that stay the same length; entry i of both describes set
     * i.
     */
    private final List<String> names = new ArrayList<>(List.of("Профиль 1"));
    private final List<JsonObject> data = new ArrayList<>(List.of(new JsonObject()));
    /**
     * Captured in the constructor, so it holds whatever the settings were on the first call to
     * Module.profiles(); reset restores sets from it.
     */
    private final JsonObject defaults;
    private int selected;

    ModuleProfiles(Module module) {
        this.module = module;
        this.defaults = snapshot();
    }

    private JsonObject snapshot() {
        JsonObject object = new JsonObject();
        for (Setting setting : module.settings) {
            if (setting != module.keybind) { // клавиша общая для всех профилей
                object.add(setting.id, setting.save());
            }
        }
        return object;
    }

    /**
     * Only ids present in the object are loaded; settings absent from an older snapshot keep their
     * current values.
     */
    private void apply(JsonObject object) {
        for (Setting setting : module.settings) {
            if (setting != module.keybind && object.has(setting.id)) {
                setting.load(object.get(setting.id));
            }
        }
        module.settingsChanged();
    }

    /** Фиксирует текущие значения в активном наборе. */
    private void keep() {
        // Черновики тоже часть значений, которые тут видит пользователь.
        Draft.applyFor(module);
        data.set(selected, snapshot());
    }

    @Override
    public int profileCount() {
        return names.size();
    }

    @Override
    public int selectedProfile() {
        return selected;
    }

    @Override
    public String profileName(int index) {
        return names.get(index);
    }

    @Override
    public void selectProfile(int index) {
        if (index == selected || index < 0 || index >= names.size()) {
            return;
        }
        // The old set is stored before selected changes; otherwise unsaved edits would be written
        // over by the next set's values.
        keep();
        selected = index;
        apply(data.get(index));
        BlConfig.save();
    }

    @Override
    public void createProfile() {
        if (names.size() >= 10) {
            return;
        }
        keep();
        int number = names.size() + 1;
        // Picks the first free numbered name: with sets numbered 1 and 3, size 2 gives 3, which is
        // taken, so 4 is used.
        while (names.contains("Профиль " + number)) {
            number++;
        }
        names.add("Профиль " + number);
        data.add(snapshot()); // новый набор начинается с текущих значений
        selected = names.size() - 1;
        BlConfig.save();
    }

    @Override
    public void renameProfile(int index, String name) {
        if (index >= 0 && index < names.size() && name != null && !name.isBlank()) {
            // The name is stripped and cut to 24 characters; duplicate names are allowed.
            names.set(index, name.strip().substring(0, Math.min(24, name.strip().length())));
            BlConfig.save();
        }
    }

    @Override
    public void deleteProfile(int index) {
        // The last remaining set can never be deleted.
        if (names.size() < 2 || index < 0 || index >= names.size()) {
            return;
        }
        keep();
        names.remove(index);
        data.remove(index);
        if (index == selected) {
            // The set that moved into the deleted slot becomes selected, or the new last one:
            // deleting selected set 2 of 3 gives min(2, 1) = 1.
            selected = Math.min(index, names.size() - 1);
            apply(data.get(selected));
        } else if (index < selected) {
            // Removing a set before the selected one shifts its index down by one.
            selected--;
        }
        BlConfig.save();
    }

    /** Сброс к одному профилю с настройками по умолчанию. */
    public void reset() {
        // Only the stored sets change; settings are not applied and the config is not saved here.
        names.clear();
        names.add("Профиль 1");
        data.clear();
        data.add(defaults.deepCopy());
        selected = 0;
    }

    public JsonObject save() {
        JsonObject object = new JsonObject();
        JsonArray list = new JsonArray();
        for (int i = 0; i < names.size(); i++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", names.get(i));
            // The selected slot is snapshotted from live settings so unstored edits are saved too.
            entry.add("settings", i == selected ? snapshot() : data.get(i));
            list.add(entry);
        }
        object.add("list", list);
        object.addProperty("selected", selected);
        return object;
    }

    public void load(JsonObject object) {
        // A missing or empty list leaves the current sets untouched.
        if (!object.has("list") || object.getAsJsonArray("list").isEmpty()) {
            return;
        }
        names.clear();
        data.clear();
        for (JsonElement element : object.getAsJsonArray("list")) {
            names.add(element.getAsJsonObject().get("name").getAsString());
            data.add(element.getAsJsonObject().getAsJsonObject("settings"));
        }
        // The saved index is clamped into range, e.g. 5 with three entries becomes 2; the loaded
        // values are not applied to the settings here.
        selected = Math.max(0, Math.min(names.size() - 1, object.get("selected").getAsInt()));
    }
}
