package com.velratro.module;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A single module: id, name, description, icon, settings, key. */
public abstract class Module {
    public final String id;
    public final String name;
    public final String description;
    public final String icon;
    public final List<Setting> settings = new ArrayList<>();
    public final Setting.Combo keybind = new Setting.Combo("key", "Клавиша", -1);
    public boolean enabled;
    public int defaultKey = -1;
    /** No on/off toggle row and no keybind when embedded in a parent module. */
    public boolean alwaysOn;
    /** Hidden from pages and search; instances whose settings are embedded in a parent module. */
    public boolean hidden;
    public final List<Module> parts = new ArrayList<>();
    /** Заголовки, тумблеры и настройки встроенных дочерних модулей. */
    public final List<Setting> linked = new ArrayList<>();
    private ModuleProfiles profiles;
    public java.util.function.Function<net.minecraft.class_437, net.minecraft.class_437> direct;
    public com.velratro.gui.Page page;
    public int category;

    /** Доступен ли модуль сейчас. */
    public boolean available() {
        return true;
    }

    /** Профили настроек модуля; общие настройки (клавиша) одинаковы во всех профилях. */
    public ModuleProfiles profiles() {
        // Created on first use, so the defaults snapshot reflects the settings at that moment;
        // settings must be filled before the first call.
        if (profiles == null) {
            profiles = new ModuleProfiles(this);
        }
        return profiles;
    }

    /** Встраивает дочерний модуль как часть этого: заголовочная строка, тумблер и настройки. */
    public void link(Module child) {
        // Hidden children stay in MODULES but drop out of count() and search(); the parent's list
        // shows them instead.
        child.hidden = true;
        if (!child.alwaysOn) {
            // Undoes the constructor's hidden state, so the child's key row appears inside the
            // parent's list.
            child.keybind.showIf(() -> true);
        }
        parts.add(child);
        linked.add(new Setting.Section(child.name.toUpperCase(java.util.Locale.ROOT)));
        if (!child.alwaysOn) {
            linked.add(new Setting.Part(child));
        }
        // Adds the child's current settings by reference, so the child's settings must be complete
        // before linking; settings added later do not appear.
        linked.addAll(child.settings);
    }

    protected Module(String id, String name, String description, String icon) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        // Key row is hidden until link() shows it for an embedded child.
        keybind.showIf(() -> false);
    }

    /** Добавляет клавишу в конец списка настроек. */
    protected void finishSettings() {
        settings.add(keybind);
    }

    public void toggle() {
        // Always fires onToggle, unlike setEnabled, which fires only on an actual change.
        enabled = !enabled;
        onToggle();
    }

    /** Включает/выключает модуль. */
    public void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            onToggle();
        }
    }

    protected void onToggle() {
    }

    public void tick() {
    }

    /** Works only while the module is enabled. */
    public final boolean isActive() {
        return enabled;
    }

    /** Key event for the module hotkey. Default: toggle on press. */
    public void onKey(boolean down, boolean once) {
        // Only presses toggle; releases are ignored.
        if (!once) {
            return;
        }

        com.velratro.config.Draft.resetEnabled(this);

        toggle();
        // Saved on every hotkey toggle; the toast shows the new state.
        com.velratro.config.BlConfig.save();
        com.velratro.gui.Toasts.show(name + (enabled ? ": включено" : ": выключено"),
                enabled ? com.velratro.gui.Toasts.Kind.SUCCESS : com.velratro.gui.Toasts.Kind.INFO);
    }

    /** Called after a setting value changes. */
    public void settingsChanged() {
    }

    public void resetLayout() {
    }

    public void resetData() {
    }

    /** Доп. состояние модуля сверх списка настроек. */
    public JsonObject saveExtra() {
        // Null means no extra state to store.
        return null;
    }

    public void loadExtra(JsonObject extra) {
    }

    /** Подгоняет сохранённое состояние под текущие наборы настроек перед загрузкой. */
    public void migrate(JsonObject object) {
    }
}
