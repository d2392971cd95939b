package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.PreviewProfiles;

import net.minecraft.class_1937;
import net.minecraft.class_310;

/** Makes the world bright in dark caves and at night. */
public final class Fullbright extends Module implements PreviewProfiles {
    /** Most recently created instance. */
    public static Fullbright INSTANCE;
    /** Selects the brightness mechanism. */
    public final Setting.Mode mode = new Setting.Mode("mode", "Режим", 0, "Гамма", "Ночное зрение", "Lightmap", "Полный");
    /** Gamma multiplier at full effect. */
    public final Setting.Slider brightness = new Setting.Slider("brightness", "Яркость", 0, 16, 0.5, 12);
    /** Fades the effect in and out through the easing curve. */
    public final Setting.Bool smooth = new Setting.Bool("smooth", "Плавное включение", true);
    /** Fade-in duration in milliseconds. */
    public final Setting.Slider fadeIn = new Setting.Slider("fadeIn", "Появление, мс", 0, 3000, 50.0, 350.0);
    /** Fade-out duration in milliseconds. */
    public final Setting.Slider fadeOut = new Setting.Slider("fadeOut", "Затухание, мс", 0, 3000, 50.0, 350.0);
    /** Selects the easing curve applied to the fade progress. */
    public final Setting.Mode easing = new Setting.Mode("easing", "Тип анимации", 0, "Линейная", "Плавная", "Разгон", "Торможение", "Мягкая", "Резкая", "Пружина", "Отскок", "Перелёт", "Ступеньки", "Мерцание", "Волна", "Двойная вспышка", "Лампа", "Рассвет");
    /** Enables subtle breathing brightness. */
    public final Setting.Bool pulse = new Setting.Bool("pulse", "Пульсация яркости", false);
    /** How far the pulse dims the brightness, in percent. */
    public final Setting.Slider pulseDepth = new Setting.Slider("pulseDepth", "Глубина пульсации, %", 5, 80, 5.0, 25.0);
    /** Pulse speed in percent of the base rate. */
    public final Setting.Slider pulseSpeed = new Setting.Slider("pulseSpeed", "Скорость пульсации, %", 25, 400, 5.0, 100.0);
    /** Limits the effect to heights below maxY. */
    public final Setting.Bool below = new Setting.Bool("below", "Только ниже Y", false);
    /** Height above which the effect is off when below is set. */
    public final Setting.Slider maxY = new Setting.Slider("maxY", "Высота Y", -64, 320, 1, 48);
    /** Limits the effect to night time. */
    public final Setting.Bool night = new Setting.Bool("night", "Только ночью", false);
    /** Enables the feature in the overworld. */
    public final Setting.Bool overworld = new Setting.Bool("overworld", "Обычный мир", true);
    /** Enables the feature in nether. */
    public final Setting.Bool nether = new Setting.Bool("nether", "Незер", true);
    /** Enables the feature in end. */
    public final Setting.Bool end = new Setting.Bool("end", "Край", true);
    /** Disables effect while underwater. */
    public final Setting.Bool underwater = new Setting.Bool("underwater", "Выключать под водой", false);
    /** Disables effect while GUI is open. */
    public final Setting.Bool gui = new Setting.Bool("gui", "Выключать при открытом GUI", false);
    /** Converts the configured key into press-and-hold behavior. */
    public final Setting.Bool hold = new Setting.Bool("hold", "Клавиша: удержание", false);
    private final java.util.List<Profile> profiles = new java.util.ArrayList<>();
    private int selected;
    private long previewStart = System.nanoTime();
    private double current;
    private double progress;
    private long lastNs;

    /** Registers the settings and the default profile. */
    public Fullbright() {
        super("fullbright", "Fullbright", "Делает мир ярким даже в тёмных пещерах и ночью", "sun");
        INSTANCE = this;
        settings.addAll(java.util.List.of(new Setting.Section("ЯРКОСТЬ"), mode,
                brightness, new Setting.Section("ПЛАВНОСТЬ"), smooth, fadeIn,
                fadeOut, easing, pulse, pulseDepth, pulseSpeed,
                new Setting.Section("УСЛОВИЯ"), below, maxY, night, overworld,
                nether, end, underwater, gui,
                new Setting.Section("УПРАВЛЕНИЕ"), hold));
        maxY.showIf(() -> Draft.bool(below));
        fadeIn.showIf(() -> Draft.bool(smooth));
        fadeOut.showIf(() -> Draft.bool(smooth));
        easing.showIf(() -> Draft.bool(smooth));
        pulseDepth.showIf(() -> Draft.bool(pulse));
        pulseSpeed.showIf(() -> Draft.bool(pulse));
        // This must follow settings.addAll, or the default profile would snapshot nothing.
        profiles.add(new Profile("Пещера", values()));
        finishSettings();
    }

    private void update() {
        long now = System.nanoTime();
        // The first call after construction gets dt 0, so it never jumps. Gaps over 0.1 s are
        // capped so a stall cannot finish a fade in one step.
        float dt = lastNs == 0 ? 0 : Math.min(.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        double target = eligible() ? 1 : 0;
        // The direction is judged from the eased value, not from the raw progress.
        double rate = target > current ? fadeIn.value : fadeOut.value;
        // Progress per call is elapsed ms over the fade length. For example, 16 ms of a 350 ms
        // fade-in gives a step of about 0.046, so the fade takes about 22 frames. With smoothing
        // off or a zero length, the step is 1 and the change is instant.
        double step = !smooth.value || rate <= 0 ? 1 : dt * 1000 / rate;
        // Moves progress toward the target without passing it, so it stays within [0, 1].
        progress = target > progress ? Math.min(target, progress + step) : Math.max(target, progress - step);
        current = smooth.value ? curve(easing.index, progress) : progress;
    }

    /**
     * Maps linear progress through the easing curve with the given index.
     *
     * @param type the easing index.
     * @param t the progress, clamped to [0, 1].
     * @return the eased value, clamped to [0, 1].
     */
    public static double curve(int type, double t) {
        t = Math.max(0, Math.min(1, t));
        // The endpoints are returned unchanged, so every curve starts at exactly 0 and ends at
        // exactly 1.
        if (t == 0 || t == 1) return t;
        double result = t;
        switch (type) {
            case 1 -> result = t * t * (3 - 2 * t);
            case 2 -> result = t * t;
            case 3 -> result = 1 - (1 - t) * (1 - t);
            case 4 -> result = .5 - .5 * Math.cos(Math.PI * t);
            case 5 -> result = t < .5 ? 16 * Math.pow(t, 5) : 1 - Math.pow(-2 * t + 2, 5) / 2;
            case 6 -> result = 1 - Math.cos(t * 11) * Math.exp(-t * 4.5);
            case 7 -> result = t < .36 ? 7.56 * t * t : t < .73 ? 7.56 * (t - .545) * (t - .545) + .75 : 7.56 * (t - .864) * (t - .864) + .9;
            case 8 -> result = 1 + 2.7 * Math.pow(t - 1, 3) + 1.7 * Math.pow(t - 1, 2);
            // This gives six steps of 0.2. For example, t = 0.5 gives 3/5 = 0.6, and t = 0.99
            // already gives 1.
            case 9 -> result = Math.floor(t * 6) / 5;
            case 10 -> result = Math.sin(t * 60) > .2 - t ? t : t * .3;
            case 11 -> result = t + Math.sin(t * Math.PI * 4) * .18 * (1 - t);
            case 12 -> result = t < .2 || t > .3 && t < .5 ? .9 : t < .5 ? .1 : t;
            case 13 -> result = t < .12 ? .7 : t < .28 ? .05 : t < .36 ? .5 : t < .5 ? .1 : .1 + (t - .5) * 1.8;
            case 14 -> result = Math.pow(t, 3.2);
        }
        // Curves 6, 8 and 11 can overshoot or undershoot, so the result is clamped back into [0,
        // 1]. Index 0 and unknown indices fall through as linear.
        return Math.max(0, Math.min(1, result));
    }

    /** True while the gamma or full mode should replace the vanilla gamma. */
    public boolean overridesGamma() {
        // Querying this advances the fade, and so does nightVisionActive. gamma() only reads the
        // value these calls leave behind.
        update();
        return current > 0 && (mode.index == 0 || mode.index == 3);
    }

    /** Smoothly interpolated gamma value. */
    public double gamma() { return current * brightness.value * pulseFactor(); }
    /** Multiplicative brightness oscillation around the base level. */
    public double pulseFactor() {
        if (!pulse.value) return 1;
        // The factor stays between 1 - depth/100 and 1. For example, depth 25 swings between 0.75
        // and 1. At speed 100 the angle grows 3 rad/s, giving a period of about 2.1 s.
        return 1 - pulseDepth.value / 100 * (.5 + .5 * Math.sin(System.nanoTime() / 1e9 * 3 * pulseSpeed.value / 100));
    }
    /** True while the night-vision effect should apply. */
    public boolean nightVisionActive() { update(); return current > .01 && (mode.index == 1 || mode.index == 2 || mode.index == 3); }
    private boolean eligible() {
        var client = class_310.method_1551();
        if (!enabled || client.field_1687 == null || client.field_1724 == null)
            return false;
        if (gui.value && client.field_1755 != null || underwater.value
                && client.field_1724.method_5869())
            return false;
        if (below.value && client.field_1724.method_23318() > maxY.value)
            return false;
        // The time is folded into one 24000-tick day. A negative remainder counts as day.
        long dayTime = client.field_1687.method_8532() % 24000L;
        // The bounds are inclusive, so only ticks 13000 to 23000 count as night.
        if (night.value && (dayTime < 13000L || dayTime > 23000L))
            return false;
        // Any dimension that matches neither of the first two keys uses the end toggle.
        return client.field_1687.method_27983() == class_1937.field_25179
                ? overworld.value
                : client.field_1687.method_27983() == class_1937.field_25180
                ? nether.value
                : end.value;
    }
    /**
     * Snapshots the current bool, slider and mode settings.
     *
     * @return the values keyed by setting id.
     */
    private com.google.gson.JsonObject values() {
        var object = new com.google.gson.JsonObject();
        for (var setting : settings)
            if (setting instanceof Setting.Bool || setting instanceof Setting.Slider || setting instanceof Setting.Mode)
                object.add(setting.id, setting.save());
        return object;
    }
    /**
     * Returns the number of stored profiles.
     *
     * @return the profile count.
     */
    @Override
    public int profileCount() { return profiles.size(); }
    /**
     * Returns the name of the profile at the given index.
     *
     * @param index the index.
     * @return the profile name.
     */
    @Override
    public String profileName(int index) { return profiles.get(index).name(); }
    /**
     * Returns the index of the active profile.
     *
     * @return the selected index.
     */
    @Override
    public int selectedProfile() { return selected; }
    /** Restarts the nonblocking preview animation. */
    public void replayPreview() { previewStart = System.nanoTime(); }
    /** Fade-in preview progress through the drafted easing curve, scaled by the pulse. */
    public float previewAmount() {
        // The elapsed milliseconds are divided by fadeIn, floored at 1 to avoid division by zero.
        // For example, 175 ms into a 350 ms fade gives t = 0.5.
        double t = Math.min(1, (System.nanoTime() - previewStart) / 1e6 / Math.max(1, fadeIn.value));
        return (float) ((smooth.value ? curve(Draft.mode(easing), t) : 1) * pulseFactor());
    }
    /**
     * Saves the current profile, then switches to the profile at the given index and loads its values.
     *
     * @param index the index.
     */
    @Override
    public void selectProfile(int index) {
        if (index < 0 || index >= profiles.size() || index == selected) return;
        // This runs before the snapshot, so the outgoing profile stores what applyFor leaves in
        // the settings.
        Draft.applyFor(this);
        profiles.set(selected, new Profile(profiles.get(selected).name(), values()));
        selected = index;
        // Settings missing from the target profile keep their current values.
        for (var setting : settings)
            if (profiles.get(index).values().has(setting.id))
                setting.load(profiles.get(index).values().get(setting.id));
        com.velratro.config.BlConfig.save();
    }
    /** Adds a profile with the next free numbered name, up to 10 profiles, and selects it. */
    @Override
    public void createProfile() {
        if (profiles.size() >= 10)
            return;
        // Numbering starts at 2 and skips names already taken. The new profile copies the current
        // values.
        int n = 2;
        while (hasName("Профиль " + n))
            n++;
        profiles.add(new Profile("Профиль " + n, values()));
        // The new index always differs from selected, so the old profile is saved before the
        // switch.
        selectProfile(profiles.size() - 1);
    }
    /**
     * Checks whether a profile already has the given name.
     *
     * @param value the textual value.
     * @return true when the condition holds.
     */
    private boolean hasName(String value) {
        for (var profile : profiles) if (profile.name().equals(value)) return true;
        return false;
    }
    /**
     * Removes the profile at the given index while keeping at least one profile.
     *
     * @param index the index.
     */
    @Override
    public void deleteProfile(int index) {
        if (profiles.size() <= 1 || index < 0 || index >= profiles.size()) return;
        Draft.applyFor(this);
        profiles.set(selected, new Profile(profiles.get(selected).name(), values()));
        boolean removedSelected = index == selected;
        profiles.remove(index);
        // This keeps selected on the same profile or clamps it to the end. For example, with
        // [A,B,C] and C selected, deleting A leaves index 1 pointing at C. Deleting the selected
        // last entry moves to B.
        if (index < selected || selected >= profiles.size())
            selected--;
        // Only when the active profile itself was removed are the new profile's values loaded.
        if (removedSelected) for (var setting : settings)
            if (profiles.get(selected).values().has(setting.id))
                setting.load(profiles.get(selected).values().get(setting.id));
        com.velratro.config.BlConfig.save();
    }
    @Override
    /**
     * Renames a profile; the name is stripped and cut to 24 characters.
     *
     * @param index the index.
     * @param name the name.
     */
    public void renameProfile(int index, String name) {
        if (index < 0 || index >= profiles.size() || name == null || name.isBlank()) return;
        // The name is stripped once for the check and again for the cut. Duplicate names are
        // allowed here.
        profiles.set(index, new Profile(name.strip().substring(0, Math.min(24, name.strip().length())), profiles.get(index).values()));
        com.velratro.config.BlConfig.save();
    }
    /**
     * Replaces all profiles with a single default profile built from the current values.
     */
    @Override
    public void resetData() {
        // The live settings are kept as they are, and nothing is saved to disk.
        profiles.clear(); profiles.add(new Profile("Пещера", values())); selected = 0;
    }
    /**
     * Serializes the profiles and the selected index.
     *
     * @return the profile data as JSON.
     */
    @Override
    public com.google.gson.JsonObject saveExtra() {
        // The selected profile is refreshed first, so the written data matches the live settings.
        profiles.set(selected, new Profile(profiles.get(selected).name(), values()));
        var object = new com.google.gson.JsonObject(); object.addProperty("selected", selected);
        var array = new com.google.gson.JsonArray();
        for (var profile : profiles) {
            var value = new com.google.gson.JsonObject(); value.addProperty("name", profile.name()); value.add("values", profile.values()); array.add(value);
        }
        object.add("profiles", array); return object;
    }
    /**
     * Loads up to 10 profiles and applies the selected one; skips entries without values.
     *
     * @param object the persistent json object value.
     */
    @Override
    public void loadExtra(com.google.gson.JsonObject object) {
        if (!object.has("profiles") || !object.get("profiles").isJsonArray()) return;
        var result = new java.util.ArrayList<Profile>();
        for (var element : object.getAsJsonArray("profiles")) {
            // Extra entries past the tenth are dropped.
            if (result.size() == 10)
                break;
            if (element.isJsonObject() && element.getAsJsonObject().has("values"))
                result.add(new Profile(element.getAsJsonObject().get("name").getAsString(), element.getAsJsonObject().getAsJsonObject("values")));
        }
        // A file with no usable profiles leaves the current profiles untouched.
        if (result.isEmpty()) return;
        // An out-of-range stored index is clamped. For example, 7 with three profiles becomes 2.
        profiles.clear(); profiles.addAll(result); selected = Math.max(0, Math.min(profiles.size() - 1, object.has("selected") ? object.get("selected").getAsInt() : 0));
        for (var setting : settings) if (profiles.get(selected).values().has(setting.id)) setting.load(profiles.get(selected).values().get(setting.id));
    }
    @Override
    /**
     * In hold mode the module stays enabled only while the bound key is held.
     *
     * @param down whether the bound key is held now.
     * @param once whether it went down this tick.
     */
    public void onKey(boolean down, boolean once) {
        // Hold mode needs a bound key (non-negative). Without one, the normal key handling
        // applies.
        if (hold.value && keybind.key >= 0) setEnabled(down); else super.onKey(down, once);
    }

    /** Named snapshot of setting values. */
    private record Profile(String name, com.google.gson.JsonObject values) {}
}
