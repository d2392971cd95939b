/*
 * A toggleable module hides screen effects and drives six numeric game options from percentage
 * sliders. Rendering code elsewhere is expected to query the static no…/hide… helpers, which read
 * the settings through the INSTANCE set by the constructor. Enabling calls apply, which records
 * the options' current values in backup the first time and then writes each slider divided by 100.
 * Disabling calls restore, which writes those recorded values back and clears backup. tick retries
 * apply while options are unavailable, and saveExtra/loadExtra carry backup through the config.
 */
package com.velratro.module;

import com.velratro.config.BlConfig;
import com.google.gson.JsonObject;

import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_315;

public final class CleanView extends Module {

    /**
     * Holds the last constructed instance; every static query returns false while it is null.
     */
    public static CleanView INSTANCE;

    public final Setting.Section hideSection = new Setting.Section("СКРЫТИЕ ЭФФЕКТОВ");
    public final Setting.Bool fire = new Setting.Bool("fire", "Без огня на экране", true);
    public final Setting.Bool water = new Setting.Bool("water", "Без воды на экране", true);
    public final Setting.Bool hurt = new Setting.Bool("hurt", "Без тряски при уроне", true);
    public final Setting.Bool bob = new Setting.Bool("bob", "Без покачивания камеры", false);
    public final Setting.Bool vignette = new Setting.Bool("vignette", "Без затемнения по краям", false);
    public final Setting.Bool portal = new Setting.Bool("portal", "Без эффекта портала", false);
    public final Setting.Bool fog = new Setting.Bool("fog", "Без тумана", false);
    public final Setting.Bool clouds = new Setting.Bool("clouds", "Без облаков", false);
    public final Setting.Bool stars = new Setting.Bool("stars", "Без звёзд, Солнца и Луны", false);
    public final Setting.Bool endSky = new Setting.Bool("endSky", "Чистое небо Края без фиолетового узора", false);
    public final Setting.Bool noToasts = new Setting.Bool("noToasts", "Без уведомлений Minecraft", false);
    public final Setting.Bool noRecipeBook = new Setting.Bool("noRecipeBook", "Без книги рецептов", false);

    public final Setting.Section tuningSection = new Setting.Section("ТОЧНАЯ НАСТРОЙКА РЕНДЕРА");
    public final Setting.Slider fov = new Setting.Slider("fov", "Эффекты поля зрения (бег, скорость), %", 0.0, 100.0, 5.0, 100.0);
    public final Setting.Slider distortion = new Setting.Slider("distortion", "Искажение экрана (тошнота, портал), %", 0.0, 100.0, 5.0, 100.0);
    public final Setting.Slider glintStrength = new Setting.Slider("glintStrength", "Блеск зачарований: сила, %", 0.0, 100.0, 5.0, 75.0);
    public final Setting.Slider glintSpeed = new Setting.Slider("glintSpeed", "Блеск зачарований: скорость, %", 0.0, 100.0, 5.0, 50.0);
    public final Setting.Slider damageTilt = new Setting.Slider("damageTilt", "Наклон камеры при уроне, %", 0.0, 100.0, 5.0, 100.0);
    public final Setting.Slider darkness = new Setting.Slider("darkness", "Тьма Хранителя (0 = полностью убрать), %", 0.0, 100.0, 5.0, 100.0);

    // Game option values captured before the first apply; null when nothing is captured.
    private JsonObject backup;
    /**
     * True after a successful apply and false after restore; tick uses it to retry an apply that
     * found no options object.
     */
    private boolean applied;

    public CleanView() {
        super("cleanview", "Clear Screen", "Скрывает мешающие эффекты и точно настраивает поле зрения, искажения, блеск, урон и тьму", "eye");
        INSTANCE = this;
        keybind.key = -1; // no key bound by default
        // Settings are added to the list in the order of this array.
        for (Setting setting : new Setting[] {hideSection, fire, water, hurt, bob, vignette, portal, fog,
                clouds, stars, endSky, noToasts, noRecipeBook, tuningSection, fov, distortion, glintStrength,
                glintSpeed, damageTilt, darkness}) {
            settings.add(setting);
        }
        fire.icon(class_1802.field_8884);
        water.icon(class_1802.field_8705);
        hurt.icon(class_1802.field_8371);
        bob.icon(class_1802.field_8175);
        vignette.icon(class_1802.field_27019);
        portal.icon(class_1802.field_8281);
        fog.icon(class_1802.field_8280);
        clouds.icon(class_1802.field_19044);
        stars.icon(class_1802.field_8137);
        endSky.icon(class_1802.field_20399);
        noToasts.icon(class_1802.field_16315);
        noRecipeBook.icon(class_1802.field_8361);
        fov.icon(class_1802.field_27070);
        distortion.icon(class_1802.field_8711);
        glintStrength.icon(class_1802.field_8598);
        glintSpeed.icon(class_1802.field_8557);
        damageTilt.icon(class_1802.field_8255);
        darkness.icon(class_1802.field_38746);
        finishSettings();
    }

    // true when the module is active and the given option is on
    private static boolean on(Setting.Bool b) { return INSTANCE != null && INSTANCE.isActive() && b.value; }
    /**
     * The null check must come first here, because INSTANCE.fire is read before on() gets to make
     * its own check.
     */
    public static boolean noFire() { return INSTANCE != null && on(INSTANCE.fire); }
    public static boolean noWater() { return INSTANCE != null && on(INSTANCE.water); }
    public static boolean noHurt() { return INSTANCE != null && on(INSTANCE.hurt); }
    public static boolean noBob() { return INSTANCE != null && on(INSTANCE.bob); }
    public static boolean noVignette() { return INSTANCE != null && on(INSTANCE.vignette); }
    public static boolean noPortal() { return INSTANCE != null && on(INSTANCE.portal); }
    public static boolean noFog() { return INSTANCE != null && on(INSTANCE.fog); }
    public static boolean noClouds() { return INSTANCE != null && on(INSTANCE.clouds); }
    public static boolean noStars() { return INSTANCE != null && on(INSTANCE.stars); }
    public static boolean noEndSky() { return INSTANCE != null && on(INSTANCE.endSky); }
    public static boolean hideToasts() { return INSTANCE != null && on(INSTANCE.noToasts); }
    public static boolean hideRecipeBook() { return INSTANCE != null && on(INSTANCE.noRecipeBook); }
    /**
     * Darkness is a slider rather than a flag, so it counts as removed only at zero; the 0.001
     * margin still accepts a value that is not exactly 0.0, while the next step, 5.0, fails.
     */
    public static boolean noDarkness() { return INSTANCE != null && INSTANCE.isActive() && INSTANCE.darkness.value <= 0.001; }

    @Override protected void onToggle() {
        if (enabled) apply(); else restore();
    }

    @Override
    public void settingsChanged() {
        // Slider edits take effect at once while enabled; backup is already set, so the originals
        // are not overwritten.
        if (enabled) apply();
    }

    @Override
    public void tick() {
        // apply returns early, leaving applied false, when the options object is null, so this
        // retries on each tick until it succeeds.
        if (enabled && !applied && class_310.method_1551().field_1690 != null) apply();
    }

    private void apply() {
        class_315 o = class_310.method_1551().field_1690;
        if (o == null) return;
        // Values are captured only when no backup exists, so repeated applies never record the
        // module's own values as originals; a backup restored by loadExtra also skips this
        // capture.
        if (backup == null) {
            backup = new JsonObject();
            // The cast selects Gson's Number overload of addProperty, so each value is stored as a
            // JSON number and read back with getAsDouble.
            backup.addProperty("fov", (Number) o.method_42454().method_41753());
            backup.addProperty("distortion", (Number) o.method_42453().method_41753());
            backup.addProperty("gs", (Number) o.method_48581().method_41753());
            backup.addProperty("gp", (Number) o.method_48580().method_41753());
            backup.addProperty("tilt", (Number) o.method_48974().method_41753());
            backup.addProperty("dark", (Number) o.method_42472().method_41753());
        }
        // Sliders hold percentages and the options take fractions: 75 becomes 0.75 and 0 becomes
        // 0.0.
        o.method_42454().method_41748(fov.value / 100.0);
        o.method_42453().method_41748(distortion.value / 100.0);
        o.method_48581().method_41748(glintStrength.value / 100.0);
        o.method_48580().method_41748(glintSpeed.value / 100.0);
        o.method_48974().method_41748(damageTilt.value / 100.0);
        o.method_42472().method_41748(darkness.value / 100.0);
        applied = true;
        BlConfig.save();
    }

    private void restore() {
        class_315 o = class_310.method_1551().field_1690;
        // Cleared before the early return, so tick will apply afresh after the module is enabled
        // again, even when nothing was restored.
        applied = false;
        // With no backup the options keep whatever values they currently have.
        if (o == null || backup == null) return;
        // A loaded backup must contain all six keys, since get returns null for a missing key and
        // getAsDouble would then fail.
        o.method_42454().method_41748(backup.get("fov").getAsDouble());
        o.method_42453().method_41748(backup.get("distortion").getAsDouble());
        o.method_48581().method_41748(backup.get("gs").getAsDouble());
        o.method_48580().method_41748(backup.get("gp").getAsDouble());
        o.method_48974().method_41748(backup.get("tilt").getAsDouble());
        o.method_42472().method_41748(backup.get("dark").getAsDouble());
        // Clearing the backup makes the next apply capture the options as they are at that moment.
        backup = null;
        BlConfig.save();
    }

    /**
     * Returns null when no values are captured.
     */
    @Override public JsonObject saveExtra() { return backup; }
    /**
     * A non-null backup loaded here is kept by the next apply instead of being captured again, so
     * values recorded before a restart are still what restore writes back.
     */
    @Override public void loadExtra(JsonObject backup) { this.backup = backup; }
}
