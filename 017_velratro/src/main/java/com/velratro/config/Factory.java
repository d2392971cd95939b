package com.velratro.config;

import com.velratro.menu.Backdrop;
import com.velratro.menu.MenuState;
import com.velratro.module.InventoryManager;
import com.velratro.module.MacroBinds;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;
import com.velratro.module.Setting;
import com.google.gson.JsonPrimitive;

/**
 * Возврат настроек к заводским значениям.
 */
public final class Factory {

    /** Запомнить текущие значения настроек как заводские. */
    public static void remember() {
        for (Setting s : GuiSettings.ALL) s.remember();
        for (Module m : ModuleManager.MODULES) {
            // The keybind's factory value is defaultKey, not the key bound right now.
            m.keybind.factory(new JsonPrimitive(m.defaultKey));
            for (Setting s : m.settings) s.remember();
        }
    }

    /** Вернуть одну настройку к заводскому значению и снять её правку. */
    private static void restore(Setting s) {
        // The pending edit is dropped first. Otherwise it would still win over the restored value
        // when read through Draft.
        Draft.forget(s);
        if (s.factory() == null || s.factory().isJsonNull()) return;
        if (s instanceof Setting.Slider sl) {
            sl.value = s.factory().getAsDouble();
            return;
        }
        s.load(s.factory());
    }

    private static void apply(Module m) {
        for (Setting s : m.settings) restore(s);
        // The pending enable choice is dropped before the module is set to its alwaysOn state.
        Draft.resetEnabled(m);
        m.setEnabled(m.alwaysOn);
        m.resetLayout();
        m.settingsChanged();
        // Parts are reset recursively, and each one gets its own settingsChanged.
        for (Module part : m.parts) apply(part);
    }

    /** Сбросить один модуль вместе с его частями и сохранить. */
    public static void module(Module m) {
        apply(m);
        BlConfig.save();
    }

    /** Сбросить всё: черновик, настройки GUI, модули с их данными и профилями,
     *  состояние меню и привязки, затем сохранить. */
    public static void everything() {
        // The whole draft is dropped first. This includes enable choices of modules and GUI edits.
        Draft.discard();

        for (Setting s : GuiSettings.ALL) restore(s);
        for (Module m : ModuleManager.MODULES) {
            apply(m);
            m.resetData();
            m.profiles().reset();
        }

        Backdrop.choice = -1;
        Backdrop.dim = 20;
        Backdrop.motion = true;
        Backdrop.enabled = true;
        GuiSettings.previewScene = 0;
        MenuState.vanilla = false;
        MacroBinds.clear();
        // INSTANCE can be null, and then there is nothing to clear.
        if (InventoryManager.INSTANCE != null) InventoryManager.INSTANCE.clear();

        // Saved once, after every reset.
        BlConfig.save();
    }

    private Factory() {}
}
