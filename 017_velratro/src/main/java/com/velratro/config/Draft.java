package com.velratro.config;

import com.velratro.module.Module;
import com.velratro.module.ModuleManager;
import com.velratro.module.Setting;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Черновик правок настроек из меню.
 *
 * <p>GUI зовёт {@code set(...)}: значение лежит здесь, а живые настройки не меняются,
 * пока правку не примут.
 *
 * <p>Принятие, сброс и откат — это переносы значений между этим черновиком и
 * живыми настройками.
 */
public final class Draft {

    /**
     * Pending values, keyed by setting. Each value uses the same boxed type that live(s) returns:
     * Boolean, Double, Integer or String. The readers and setLive cast without checking, so any
     * other type throws ClassCastException. Insertion order is kept, so apply writes values in the
     * order they were first edited.
     */
    private static final Map<Setting, Object> MAP = new LinkedHashMap<>();

    /** Непринятые выборы включения модулей. */
    private static final Map<Module, Boolean> EN = new LinkedHashMap<>();

    /** Включённость модуля с учётом черновика. */
    public static boolean enabled(Module m) {
        Boolean e = EN.get(m);
        // No entry means there is no pending choice, so the live flag is shown.
        return e == null ? m.enabled : e;
    }

    /** Запомнить выбор переключателя. Возврат к живому значению снимает правку. */
    public static void setEnabled(Module m, boolean v) {
        // Only choices that differ from the live flag are stored, so EN.size() counts real
        // changes.
        if (v == m.enabled) EN.remove(m);
        else EN.put(m, v);
    }

    /** Переключатель модуля отличается от живого значения — правка не принята. */
    public static boolean enabledDirty(Module m) {
        return EN.containsKey(m);
    }

    /** Вернуть переключатель к живому значению — снять выбор в этом черновике. */
    public static void resetEnabled(Module m) {
        EN.remove(m);
    }

    // ---------------------------------------------------------------------
    // Чтение: правка в черновике, если она есть, иначе живое значение
    // ---------------------------------------------------------------------

    public static boolean bool(Setting.Bool s) {
        Object v = MAP.get(s);
        // A missing entry falls back to the live value.
        return v == null ? s.value : (Boolean) v;
    }

    public static double slider(Setting.Slider s) {
        Object v = MAP.get(s);
        return v == null ? s.value : (Double) v;
    }

    public static int mode(Setting.Mode s) {
        Object v = MAP.get(s);
        return v == null ? s.index : (Integer) v;
    }

    public static int key(Setting.Key s) {
        Object v = MAP.get(s);
        return v == null ? s.key : (Integer) v;
    }

    public static int color(Setting.Color s) {
        Object v = MAP.get(s);
        return v == null ? s.value : (Integer) v;
    }

    public static String grid(Setting.Grid s) {
        Object v = MAP.get(s);
        return v == null ? s.value : (String) v;
    }

    public static String text(Setting.Text s) {
        Object v = MAP.get(s);
        return v == null ? s.value : (String) v;
    }

    // ---------------------------------------------------------------------
    // Запись: правка положена рядом, живое значение не тронуто
    // ---------------------------------------------------------------------

    public static void set(Setting.Text s, String v) { put(s, v, s.value.equals(v)); }

    public static void set(Setting.Color s, int v) { put(s, v, s.value == v); }

    public static void set(Setting.Grid s, String v) { put(s, v, s.value.equals(v)); }

    public static void set(Setting.Bool s, boolean v) { put(s, v, s.value == v); }

    public static void set(Setting.Slider s, double v) {
        double q = s.quantize(v);
        // The quantized value is compared with a 1e-9 tolerance. Floating-point noise left after
        // quantizing then does not leave an edit that is equal to the live value.
        put(s, q, Math.abs(q - s.value) < 1e-9);
    }

    public static void set(Setting.Mode s, int idx) { put(s, idx, s.index == idx); }

    public static void set(Setting.Key s, int k) { put(s, k, s.key == k); }

    /** Совпадение с живым значением снимает правку. */
    private static void put(Setting s, Object v, boolean same) {
        // Removing on a match keeps dirty() and count() true only for values that actually differ.
        if (same) MAP.remove(s);
        else MAP.put(s, v);
    }

    // ---------------------------------------------------------------------
    // Сброс к заводскому значению
    // ---------------------------------------------------------------------

    /** Заводское значение в том же виде, что и живое; {@code null}, если его нет. */
    private static Object parsed(Setting s) {
        JsonElement j = s.factory();
        // A setting with no factory value, or with JSON null, has nothing to reset to.
        if (j == null || j.isJsonNull()) return null;
        if (s instanceof Setting.Bool) return j.getAsBoolean();
        if (s instanceof Setting.Slider) return j.getAsDouble();
        if (s instanceof Setting.Mode || s instanceof Setting.Key
                || s instanceof Setting.Color) return j.getAsInt();
        if (s instanceof Setting.Grid || s instanceof Setting.Text) return j.getAsString();
        // Other setting kinds, such as Section and Action, get null and count as not resettable.
        return null;
    }

    /** Есть к чему сбрасывать? */
    public static boolean resettable(Setting s) {
        return parsed(s) != null;
    }

    /** Значение с учётом черновика уже равно заводскому. */
    public static boolean atDefault(Setting s) {
        Object d = parsed(s);
        // containsKey is used, so a present entry wins over the live value.
        Object live = MAP.containsKey(s) ? MAP.get(s) : live(s);
        // Doubles use the same 1e-9 tolerance as set(Slider).
        if (d instanceof Double dd) return Math.abs(dd - (Double) live) < 1e-9;
        // With no factory value, the setting counts as already at default.
        return d == null || d.equals(live);
    }

    /** Положить заводское значение в черновик. */
    public static void reset(Setting s) {
        Object d = parsed(s);
        if (d == null) return;
        put(s, d, d instanceof Double dd ? Math.abs(dd - (Double) live(s)) < 1e-9 : d.equals(live(s)));
    }

    /** Снять правку настройки. */
    public static void forget(Setting s) { MAP.remove(s); }

    // ---------------------------------------------------------------------
    // Принятие и откат
    // ---------------------------------------------------------------------

    public static boolean dirty(Setting s) {
        return MAP.containsKey(s);
    }

    public static int count() {
        return MAP.size() + EN.size();
    }

    public static void discard() {
        MAP.clear();
        EN.clear();
    }

    /** Прямая запись в живое значение. */
    private static void setLive(Setting s, Object v) {
        if (s instanceof Setting.Bool b) b.value = (Boolean) v;
        else if (s instanceof Setting.Slider sl) sl.value = (Double) v;
        else if (s instanceof Setting.Mode m) m.index = (Integer) v;
        else if (s instanceof Setting.Key k) k.key = (Integer) v;
        else if (s instanceof Setting.Color c) c.value = (Integer) v;
        else if (s instanceof Setting.Grid g) g.value = (String) v;
        else if (s instanceof Setting.Text t) t.value = (String) v;
    }

    /** Текущее живое значение — в форме, которую принимает {@link #setLive}. */
    private static Object live(Setting s) {
        if (s instanceof Setting.Bool b) return b.value;
        if (s instanceof Setting.Slider sl) return sl.value;
        if (s instanceof Setting.Mode m) return m.index;
        if (s instanceof Setting.Key k) return k.key;
        if (s instanceof Setting.Color c) return c.value;
        if (s instanceof Setting.Grid g) return g.value;
        if (s instanceof Setting.Text t) return t.value;
        return null;
    }

    /**
     * Перенести все правки в живые настройки, уведомить затронутые модули,
     * применить выборы включения и сохранить.
     */
    public static void apply() {
        Set<Module> touched = new LinkedHashSet<>();
        for (Map.Entry<Setting, Object> e : MAP.entrySet()) {
            // All values are written before any module is notified. Each module then sees all of
            // its new values in one settingsChanged call.
            setLive(e.getKey(), e.getValue());
            // Settings that belong to no module, such as GuiSettings.ALL, are written without any
            // notification.
            for (Module m : ModuleManager.MODULES)
                if (m.settings.contains(e.getKey())) touched.add(m);
        }
        // The map is cleared before notifying. Draft reads inside settingsChanged and setEnabled
        // then return the values just written.
        MAP.clear();

        for (Module m : touched) m.settingsChanged();

        // Enable choices come after the settings, so a module switched on here starts with its new
        // values.
        for (Map.Entry<Module, Boolean> e : EN.entrySet()) e.getKey().setEnabled(e.getValue());
        EN.clear();

        BlConfig.save();
    }

    /** Принять правки только одного модуля; правки других модулей остаются в черновике. */
    public static void applyFor(Module m) {
        boolean any = false;
        for (Setting s : m.settings) {
            // remove returns the pending value and drops it in one step.
            Object v = MAP.remove(s);
            if (v == null) continue;
            setLive(s, v);
            any = true;
        }
        // With nothing pending there is no notification and no save. This module's enable choice
        // in EN stays pending either way.
        if (!any) return;
        m.settingsChanged();
        BlConfig.save();
    }

    // ---------------------------------------------------------------------
    // Превью
    // ---------------------------------------------------------------------

    /**
     * Прогнать {@code render} так, будто правки настроек {@code which} уже приняты;
     * после этого живые значения возвращаются на место.
     */
    public static void preview(List<Setting> which, Runnable render) {
        Map<Setting, Object> swap = new HashMap<>();
        for (Setting s : which) {
            Object v = MAP.get(s);
            if (v == null) continue;
            // The old live value is kept only for settings that were actually swapped. Only those
            // are restored.
            swap.put(s, live(s));
            setLive(s, v);
        }
        try {
            render.run();
        } finally {
            // finally restores the live values even if render throws. The draft itself is never
            // changed by a preview.
            for (Map.Entry<Setting, Object> e : swap.entrySet()) setLive(e.getKey(), e.getValue());
        }
    }

    private Draft() {}
}
