/*
 * Keeps the game's graphics options tied to this module's settings, and gives static render hooks
 * that hide distant or occluded entities and block entities, cap FPS when the window is out of
 * focus, and switch texture animation. On the first usable tick, importFrom copies the live option
 * values into the settings. After that, tick applies a stored preset when one is pending, and
 * apply writes the settings back to the options every 20 ticks and right after each settings
 * change. The dirty and appliedProfile fields link settingsChanged and loadExtra to that loop. The
 * static hooks read the instance stored in INSTANCE and draw everything while it is null.
 */
package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.config.Draft;
import com.velratro.gui.Toasts;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.class_12393;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1530;
import net.minecraft.class_1531;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4063;
import net.minecraft.class_6597;
import net.minecraft.class_7172;
import net.minecraft.class_9927;

/**
 * Центральный набор настроек FPS и графики в одном месте.
 *
 * <p>Первый же тик модуля импортирует живые значения опций игры, затем модуль
 * раз в секунду возвращает опции игры к своим значениям и сохраняет их,
 * только если что-то реально изменилось.
 *
 * <p>Снизу — хуки для рендера: скрытие сущностей и блок-сущностей по дальности,
 * лимит FPS в фоне, анимация текстур, Impact Camera.
 */
public final class Optimization extends Module {

    /**
     * Set by the constructor. Every static hook below checks it for null, so the hooks behave as
     * if the module were absent until an instance exists.
     */
    public static Optimization INSTANCE;

    /** Ванильные опции, которыми управляет модуль. */
    public static final String[] MANAGED_KEYS = {
            "options.renderDistance", "options.simulationDistance", "options.entityDistanceScaling",
            "options.renderClouds", "options.renderCloudsDistance", "options.weatherRadius",
            "options.cutoutLeaves", "options.vignette",
            "options.improvedTransparency", "options.ao", "options.chunkFade", "options.prioritizeChunkUpdates",
            "options.mipmapLevels", "options.textureFiltering", "options.maxAnisotropy", "options.biomeBlendRadius",
            "options.entityShadows", "options.framerateLimit", "options.inactivityFpsLimit",
            "options.vsync", "options.particles", "options.graphics.preset", "options.autosaveIndicator"
    };

    /**
     * Index of the last profile entry, the hand-edited set. presets are never applied and
     * matchesPreset is never consulted while profile holds this index.
     */
    private static final int CUSTOM = 3;

    /**
     * Entries 0 to 2 are the fixed sets in preset(); entry 3 equals CUSTOM.
     */
    public final Setting.Mode profile = new Setting.Mode("profile", "Готовый набор", CUSTOM,
            "Баланс", "Максимум FPS", "Микроволновка", "Свой");

    public final Setting.Slider renderDistance = new Setting.Slider("renderDistance", "Дальность прорисовки, чанков",
            2, 32, 1, 12);
    public final Setting.Slider simulationDistance = new Setting.Slider("simulationDistance", "Дальность симуляции, чанков",
            5, 32, 1, 12);
    /**
     * The index is turned into an option value by class_6597.values()[index] in apply and read
     * back with ordinal() in importFrom, so the entry order must follow that enum's order.
     */
    public final Setting.Mode chunkBuilder = new Setting.Mode("chunkBuilder", "Построение чанков", 0,
            "Не мешая кадрам", "Свои изменения сразу", "Всё рядом сразу");
    /** 0 — мгновенно, иначе секунды. */
    public final Setting.Slider chunkFade = new Setting.Slider("chunkFade", "Плавное появление чанков, сек (0 = сразу)",
            0, 2, 0.05, 0.75);

    /**
     * Percent of the option value: apply divides by 100, so 150 becomes 1.5, and importFrom
     * multiplies by 100.
     */
    public final Setting.Slider entityDistance = new Setting.Slider("entityDistance", "Дальность сущностей, %",
            100, 500, 25, 100);
    /** 129 — ограничение отключено, сущности рисуются как раньше. */
    public final Setting.Slider entityCullDistance = new Setting.Slider("entityCullDistance",
            "Существа дальше, блоков (129 = все)", 16, 129, 1, 129);
    /** Проверка прямой видимости, кэшируется на 8 тиков мира. */
    public final Setting.Bool entityCulling = new Setting.Bool("entityCulling",
            "Не рисовать существ за стенами", false);
    public final Setting.Bool entityShadows = new Setting.Bool("entityShadows", "Тени сущностей", true);
    /** Сундуки, головы, таблички и прочие блок-сущности. */
    public final Setting.Slider blockEntityDistance = new Setting.Slider("blockEntityDistance",
            "Сундуки, таблички, головы дальше, блоков (129 = все)", 16, 129, 1, 129);
    /**
     * Only entities accepted by clutter() are hidden by this distance; 129 turns the check off, as
     * in shouldDraw.
     */
    public final Setting.Slider clutterDistance = new Setting.Slider("clutterDistance",
            "Предметы на земле, стойки, рамки дальше (129 = все)", 8, 129, 1, 129);
    /** Impact Camera — второй рендер мира. */
    public final Setting.Bool noImpactCamera = new Setting.Bool("noImpactCamera",
            "Отключать Impact Camera (второй рендер мира)", false);

    /**
     * Mapped to class_4063 by ordinal, so the three entries must match that enum's order.
     */
    public final Setting.Mode clouds = new Setting.Mode("clouds", "Облака", 2, "Выкл", "Быстрые", "Красивые");
    public final Setting.Slider cloudRange = new Setting.Slider("cloudRange", "Дальность облаков, чанков",
            2, 128, 2, 128);
    public final Setting.Slider weatherRadius = new Setting.Slider("weatherRadius", "Радиус дождя и снега",
            3, 10, 1, 10);
    public final Setting.Slider biomeBlend = new Setting.Slider("biomeBlend", "Сглаживание биомов",
            0, 7, 1, 2);
    public final Setting.Bool fancyLeaves = new Setting.Bool("fancyLeaves", "Сквозная листва", true);
    public final Setting.Bool transparency = new Setting.Bool("transparency", "Улучшенная прозрачность (тяжёлая)", false);
    public final Setting.Bool ambientOcclusion = new Setting.Bool("ao", "Мягкое освещение", true);
    public final Setting.Bool vignette = new Setting.Bool("vignette", "Затемнение по краям", true);

    public final Setting.Slider mipmaps = new Setting.Slider("mipmaps", "Уровни мипмаппинга", 0, 4, 1, 4);
    /**
     * Mapped to class_12393 by ordinal; index 2 is also the value that makes the anisotropy slider
     * visible.
     */
    public final Setting.Mode filtering = new Setting.Mode("filtering", "Фильтрация текстур", 1,
            "Без фильтрации", "RGSS", "Анизотропная");
    public final Setting.Slider anisotropy = new Setting.Slider("anisotropy", "Степень анизотропии (1-3)",
            1, 3, 1, 2);
    public final Setting.Bool textureAnimations = new Setting.Bool("textureAnimations",
            "Анимация воды, лавы, огня", true);

    /** Общий лимит FPS; 260 — без лимита. */
    public final Setting.Slider fpsLimit = new Setting.Slider("fpsLimit", "Лимит FPS (260 = без лимита)",
            10, 260, 5, 260);
    /** Потолок FPS, пока окно не в фокусе. */
    public final Setting.Slider backgroundFps = new Setting.Slider("backgroundFps",
            "FPS, когда окно не в фокусе", 5, 60, 5, 30);
    /**
     * Mapped to class_9927 by ordinal in both apply and importFrom.
     */
    public final Setting.Mode inactivity = new Setting.Mode("inactivity", "Снижать FPS без действий", 1,
            "Только свёрнутое окно", "Свёрнуто или без действий");
    /**
     * Not part of apply or the presets; the value is only stored here for readers outside this
     * class.
     */
    public final Setting.Slider fxLimit = new Setting.Slider("fxLimit", "Максимум 3D-частиц мода",
            200, 4000, 200, 2000);
    public final Setting.Bool vsync = new Setting.Bool("vsync", "Вертикальная синхронизация", false);
    public final Setting.Bool autosaveIcon = new Setting.Bool("autosaveIcon", "Значок автосохранения", true);

    /** Импорт из опций игры уже выполнен. */
    private boolean imported;
    /** Профиль, чьи значения применены. -1 — ещё не применён ни один. */
    private int appliedProfile = -1;
    /**
     * Starts true so the first tick runs apply at once. It is set again by settingsChanged and
     * loadExtra so that the next tick pushes the settings without waiting for the countdown.
     */
    private boolean dirty = true;
    /**
     * Countdown in ticks to the next apply; starting at 0, the first decrement gives -1, which
     * also lets the pass run.
     */
    private int checkIn;

    /** id сущности → (gameTime / 8) << 1 | бит видимости. Чистится при переполнении. */
    private static final Int2LongOpenHashMap SEEN = new Int2LongOpenHashMap();

    /**
     * Registers the module as always on with no key bound (key -1). It adds the settings in
     * display order, with Section entries as group headers, and finishes registration.
     * finishSettings is called after all settings and visibility rules are in place.
     */
    public Optimization() {
        super("optimization", "Optimization", "Всё о FPS и графике в одном месте: дальность, существа, мир, текстуры, лимиты и частицы", "bolt");
        INSTANCE = this;
        keybind.key = -1;
        alwaysOn = true;
        enabled = true;
        for (Setting s : new Setting[]{new Setting.Section("НАБОР"), profile,
                new Setting.Section("ЧАНКИ"), renderDistance, simulationDistance, chunkBuilder, chunkFade,
                new Setting.Section("СУЩЕСТВА И ПРЕДМЕТЫ"), entityDistance, entityCullDistance, entityCulling,
                entityShadows, blockEntityDistance, clutterDistance, noImpactCamera,
                new Setting.Section("МИР И ПОГОДА"), clouds, cloudRange, weatherRadius, biomeBlend,
                fancyLeaves, transparency, ambientOcclusion, vignette,
                new Setting.Section("ТЕКСТУРЫ"), mipmaps, filtering, anisotropy, textureAnimations,
                new Setting.Section("КАДРЫ"), fpsLimit, backgroundFps, inactivity, vsync, autosaveIcon,
                new Setting.Section("ЭФФЕКТЫ VELRATRO"), fxLimit}) {
            settings.add(s);
        }
        // cloudRange is shown only while the clouds mode index is above 0, and anisotropy only
        // while filtering is at index 2. Both read the value through Draft.mode rather than the
        // setting directly.
        cloudRange.showIf(() -> Draft.mode(clouds) > 0);
        anisotropy.showIf(() -> Draft.mode(filtering) == 2);
        finishSettings();
    }

    // ---- готовые наборы: 0 Баланс, 1 Max FPS, 2 Микроволновка, 3 Свой ----
    // порядок: renderDist, simDist, chunkBuilder, chunkFade, entityDist, cull, entityCulling, entityShadows,
    // BE дальность, clutter дальность, impactCamera(0/1), clouds, cloudRange,
    // weatherRadius, biomeBlend, fancyLeaves, transparency, ao, vignette, mipmaps, filtering, textureAnim(0/1)

    private double[] preset(int id) {
        // Each array holds 22 values in the order of presetSettings(); changing one list without
        // the other shifts every value onto the wrong setting. Booleans are stored as 0/1 and
        // modes as indices. Any id other than 0 or 1 gets the third set.
        return switch (id) {
            case 0 -> new double[]{12, 8, 0, 0.5, 100, 129, 1, 1, 96, 64, 0, 1, 64, 5, 2, 1, 0, 1, 1, 2, 0, 1};
            case 1 -> new double[]{8, 5, 0, 0, 100, 96, 1, 0, 48, 32, 1, 0, 32, 3, 0, 0, 0, 0, 0, 0, 0, 0};
            default -> new double[]{4, 5, 0, 0, 100, 64, 1, 0, 24, 16, 1, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0};
        };
    }

    /**
     * Settings not listed here, such as fpsLimit, vsync, anisotropy and backgroundFps, keep their
     * own values when a preset is applied.
     */
    private Setting[] presetSettings() {
        return new Setting[]{renderDistance, simulationDistance, chunkBuilder, chunkFade,
                entityDistance, entityCullDistance, entityCulling, entityShadows,
                blockEntityDistance, clutterDistance, noImpactCamera,
                clouds, cloudRange, weatherRadius, biomeBlend, fancyLeaves, transparency,
                ambientOcclusion, vignette, mipmaps, filtering, textureAnimations};
    }

    /**
     * Reduces any of the three setting kinds to a double so that presets can be stored and
     * compared as plain arrays: a boolean gives 1 or 0, a mode gives its index, and a slider gives
     * its value.
     */
    private static double number(Setting s) {
        if (s instanceof Setting.Bool b) return b.value ? 1 : 0;
        if (s instanceof Setting.Mode m) return m.index;
        return ((Setting.Slider) s).value;
    }

    /**
     * Inverse of number(): any positive value turns a Bool on, a Mode index is truncated to int,
     * and a slider goes through its own set.
     */
    private static void put(Setting s, double v) {
        if (s instanceof Setting.Bool b) b.value = v > 0;
        else if (s instanceof Setting.Mode m) m.index = (int) v;
        else ((Setting.Slider) s).set(v);
    }

    /**
     * Overwrites the 22 preset-controlled settings with the set chosen by profile.index; callers
     * only call this when that index is not CUSTOM.
     */
    private void applyPreset() {
        double[] values = preset(profile.index);
        Setting[] settings = presetSettings();
        for (int i = 0; i < settings.length; i++) put(settings[i], values[i]);
    }

    /** Совпадают ли текущие значения с набором — чтобы ручная правка превратила профиль в «Свой». */
    private boolean matchesPreset() {
        // Slider values are quantized before the comparison because a slider stores the quantized
        // result of set(). Without this step, a preset value off the slider's step grid would
        // never match and the profile would fall to custom by itself. The 1e-6 tolerance absorbs
        // floating-point rounding.
        double[] values = preset(profile.index);
        Setting[] settings = presetSettings();
        for (int i = 0; i < settings.length; i++) {
            double preset = settings[i] instanceof Setting.Slider s ? s.quantize(values[i]) : values[i];
            if (Math.abs(number(settings[i]) - preset) > 1e-6) return false;
        }
        return true;
    }

    @Override
    public void settingsChanged() {
        // Example: switching from Свой to Максимум FPS makes profile.index 1 while appliedProfile
        // is still 3, so the preset is written. If the user later moves renderDistance from 8 to
        // 10, the indices now agree, matchesPreset fails on the first entry, and the profile
        // becomes Свой.
        if (profile.index != CUSTOM) {
            if (profile.index != appliedProfile) applyPreset();
            else if (!matchesPreset()) profile.index = CUSTOM; // ручная правка превращает набор в «Свой»
        }
        // Recorded after the check so that the next change is compared against the set that is now
        // in effect. Setting dirty makes the next tick apply the new values without raising the
        // outside-change warning.
        appliedProfile = profile.index;
        dirty = true;
        BlConfig.save();
    }

    /**
     * Copies each option into its matching setting and marks the result as the custom profile.
     * This keeps the player's current graphics when the module is first seen, instead of replacing
     * them with defaults.
     */
    private void importFrom(class_315 o) {
        profile.index = CUSTOM;
        renderDistance.set(o.method_42503().method_41753());
        simulationDistance.set(o.method_42510().method_41753());
        chunkBuilder.index = o.method_41798().method_41753().ordinal();
        chunkFade.set(o.method_76253().method_41753());
        // The option holds a scale factor, so 1.25 becomes 125 percent.
        entityDistance.set(o.method_42517().method_41753() * 100.0);
        entityShadows.value = o.method_42435().method_41753();
        clouds.index = o.method_42528().method_41753().ordinal();
        cloudRange.set(o.method_71270().method_41753());
        weatherRadius.set(o.method_75333().method_41753());
        biomeBlend.set(o.method_41805().method_41753());
        fancyLeaves.value = o.method_75334().method_41753();
        transparency.value = o.method_75337().method_41753();
        ambientOcclusion.value = o.method_41792().method_41753();
        vignette.value = o.method_75335().method_41753();
        mipmaps.set(o.method_42563().method_41753());
        filtering.index = o.method_76747().method_41753().ordinal();
        anisotropy.set(o.method_76247().method_41753());
        fpsLimit.set(o.method_42524().method_41753());
        inactivity.index = o.method_61970().method_41753().ordinal();
        vsync.value = o.method_42433().method_41753();
        autosaveIcon.value = o.method_42452().method_41753();
        // Ванильных аналогов у них нет — просто стартовые значения.
        entityCulling.value = false;
        entityCullDistance.set(129.0);
        blockEntityDistance.set(129.0);
        clutterDistance.set(129.0);
        noImpactCamera.value = false;
        textureAnimations.value = true;
        // Setting appliedProfile to CUSTOM here stops the next tick from treating the profile as
        // not yet applied. The config is saved so that the imported flag persists.
        appliedProfile = CUSTOM;
        imported = true;
        BlConfig.save();
    }

    /** Ставит значение, только когда оно реально отличается — иначе опции сохранялись бы
     *  при каждой проверке. */
    private static <T> int set(class_7172<T> option, T value) {
        // Returns 1 only when the option really ended up holding the new value, so the counts
        // summed in apply measure real changes. Equal values are skipped entirely.
        if (value.equals(option.method_41753())) return 0;
        option.method_41748(value);
        // Опция может отвергнуть значение — тогда оно не считается применённым.
        return value.equals(option.method_41753()) ? 1 : 0;
    }

    /**
     * Writes all 21 managed settings into the options and returns how many really changed. The
     * options are persisted by method_1640 only when that count is above zero, so an unchanged
     * pass does not rewrite them.
     */
    private int apply(class_315 o) {
        int changed = 0;
        changed += set(o.method_42503(), (int) renderDistance.value);
        changed += set(o.method_42510(), (int) simulationDistance.value);
        // Enum options are looked up by the setting's index, which relies on the mode entries
        // following the enum's declaration order.
        changed += set(o.method_41798(), class_6597.values()[chunkBuilder.index]);
        changed += set(o.method_76253(), chunkFade.value);
        // Percent back to the option's factor: 100 becomes 1.0.
        changed += set(o.method_42517(), entityDistance.value / 100.0);
        changed += set(o.method_42435(), entityShadows.value);
        changed += set(o.method_42528(), class_4063.values()[clouds.index]);
        changed += set(o.method_71270(), (int) cloudRange.value);
        changed += set(o.method_75333(), (int) weatherRadius.value);
        changed += set(o.method_41805(), (int) biomeBlend.value);
        changed += set(o.method_75334(), fancyLeaves.value);
        changed += set(o.method_75337(), transparency.value);
        changed += set(o.method_41792(), ambientOcclusion.value);
        changed += set(o.method_75335(), vignette.value);
        changed += set(o.method_42563(), (int) mipmaps.value);
        changed += set(o.method_76747(), class_12393.values()[filtering.index]);
        changed += set(o.method_76247(), (int) anisotropy.value);
        changed += set(o.method_42524(), (int) fpsLimit.value);
        changed += set(o.method_61970(), class_9927.values()[inactivity.index]);
        changed += set(o.method_42433(), vsync.value);
        changed += set(o.method_42452(), autosaveIcon.value);
        // Persisting only on change keeps the 20-tick check from rewriting the options every
        // second.
        if (changed > 0) o.method_1640();
        return changed;
    }

    @Override
    public void tick() {
        // Does nothing until the options object exists and while method_18506 returns a value.
        class_310 mc = class_310.method_1551();
        if (mc.field_1690 == null || mc.method_18506() != null) return;
        // One-time import; the imported flag is stored by saveExtra, so it happens once per config
        // rather than once per session.
        if (!imported) importFrom(mc.field_1690);
        // appliedProfile is -1 both at construction and after loadExtra. Applying the saved preset
        // here makes the loaded settings match their profile before the first apply pushes them
        // out.
        if (appliedProfile < 0) {           // после загрузки конфига — применить сохранённый набор
            appliedProfile = profile.index;
            if (profile.index != CUSTOM) applyPreset();
        }
        // Опции, изменённые в обход модуля, возвращаются к значениям модуля.
        if (--checkIn > 0 && !dirty) return; // проверка раз в 20 тиков
        checkIn = 20;
        // checkDrift is true when the pass was caused by the module's own change, where option
        // writes are expected. Example: the player sets render distance to 16 in the game menu
        // while the module holds 12. On the next timed pass, set rewrites it to 12 with changed 1
        // and checkDrift false, so the error toast appears.
        boolean checkDrift = dirty;
        dirty = false;
        int changed = apply(mc.field_1690);
        if (changed > 0 && !checkDrift) {   // опцию поменяли снаружи — предупреждаем
            Toasts.show("Эта настройка меняется только в Optimization", Toasts.Kind.ERROR);
        }
    }

    @Override
    public JsonObject saveExtra() {
        JsonObject o = new JsonObject();
        o.addProperty("imported", imported);
        return o;
    }

    @Override
    public void loadExtra(JsonObject extra) {
        // A missing or false key leaves imported false, so the next tick imports the game options
        // again.
        imported = extra.has("imported") && extra.get("imported").getAsBoolean();
        dirty = true;   // вернуть опции к загруженным значениям
        appliedProfile = -1; // набор применится заново на ближайшем тике
    }

    public static boolean impactCameraAllowed() {
        // True when no instance exists or the noImpactCamera switch is off.
        return INSTANCE == null || !INSTANCE.noImpactCamera.value;
    }

    /**
     * Рисовать ли блок-сущность: дальше заданной дальности от камеры — нет;
     * при 129 и выше ограничение отключено.
     */
    public static boolean shouldDrawBlockEntity(net.minecraft.class_2338 pos) {
        // At 129 or more the limit is off. Below that, the value returned by method_10268 for the
        // camera position is compared against max times max. Example: max 64 allows values up to
        // 4096.
        if (INSTANCE == null) return true;
        int max = (int) INSTANCE.blockEntityDistance.value;
        if (max > 128) return true;
        net.minecraft.class_243 cam = class_310.method_1551().field_1773.method_19418().method_71156();
        return pos.method_10268(cam.field_1352, cam.field_1351, cam.field_1350) <= (double) max * (double) max;
    }

    /** Мелочь, скрываемая по clutterDistance: предметы на земле, опыт, стойки, рамки. */
    private static boolean clutter(class_1297 entity) {
        // Checked only after the general distance test in shouldDraw, and only when
        // clutterDistance is below 129.
        return entity instanceof class_1542 || entity instanceof net.minecraft.class_1303
                || entity instanceof net.minecraft.class_1531 || entity instanceof net.minecraft.class_1530;
    }

    public static boolean texturesAnimated() {
        // True without an instance, so textures stay animated by default.
        return INSTANCE == null || INSTANCE.textureAnimations.value;
    }

    /** Снижает лимит FPS до backgroundFps, пока окно в мире не в фокусе. */
    public static int fpsLimit(int current) {
        // Limits of 60 or less, and all calls before the first import, pass through unchanged.
        // Example: with a limit of 144, a world loaded, method_1569 false and backgroundFps 30,
        // the result is 30. With backgroundFps 60 and a limit of 50, the limit stays 50 because
        // the early return applies.
        if (INSTANCE == null || !INSTANCE.imported || current <= 60) return current;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.method_1569()) return current; // не в мире или окно в фокусе
        return Math.min(current, (int) INSTANCE.backgroundFps.value);
    }

    /**
     * Рисовать ли сущность: игроки, камера и пассажиры рисуются всегда,
     * остальные скрываются по дальности и, если включено, по прямой видимости.
     */
    public static boolean shouldDraw(class_1297 entity, double camX, double camY, double camZ) {
        // Read once into a local so that every check in this call uses the same instance.
        Optimization opt = INSTANCE;
        if (opt == null) return true;
        class_310 mc = class_310.method_1551();
        // These entities return true before any distance math, and so does every entity while no
        // world is loaded, which also protects the field_1687 uses further down.
        if (entity instanceof class_1657 || entity == mc.method_1560()
                || entity.method_5765() || mc.field_1687 == null) return true;
        double dx = entity.method_23317() - camX;
        double dy = entity.method_23318() - camY;
        double dz = entity.method_23321() - camZ;
        // Distances are compared squared to avoid a square root. Example: a cull distance of 64
        // gives a threshold of 4096, so an entity 70 blocks away (4900) is hidden.
        double distSq = dx * dx + dy * dy + dz * dz;
        int max = (int) opt.entityCullDistance.value;
        int clutterMax = (int) opt.clutterDistance.value;
        if (max <= 128 && distSq > (double) max * (double) max) return false;
        // The clutter limit can only hide more than the general limit, since it is tested after it
        // and only for types accepted by clutter().
        if (clutterMax <= 128 && distSq > (double) clutterMax * (double) clutterMax && clutter(entity)) return false;
        // Entities closer than 8 blocks (64 squared) skip the line-of-sight test and are always
        // drawn.
        if (!opt.entityCulling.value || distSq < 64.0) return true;

        // Видимость кэшируется на 8 тиков мира.
        long now = mc.field_1687.method_75260() / 8;
        // The Long.MIN_VALUE default shifted right cannot equal any non-negative bucket, so a
        // missing entry always forces a fresh raycast.
        long memo = SEEN.getOrDefault(entity.method_5628(), Long.MIN_VALUE);
        if (memo >> 1 == now) return (memo & 1L) == 1L;
        boolean visible = visible(mc, entity, new net.minecraft.class_243(camX, camY, camZ));
        SEEN.put(entity.method_5628(), now << 1 | (visible ? 1 : 0));
        // Кэш чистится целиком при переполнении.
        if (SEEN.size() > 4096) SEEN.clear();
        return visible;
    }

    private static boolean visible(class_310 mc, class_1297 entity, net.minecraft.class_243 camera) {
        // Лучи от камеры к середине, макушке и низу существа; видна хоть одна точка — существо видно.
        double h = entity.method_17682();
        for (double eye : new double[]{h * 0.5, h * 0.95, 0.15}) {
            net.minecraft.class_243 target = new net.minecraft.class_243(
                    entity.method_23317(), entity.method_23318() + eye, entity.method_23321());
            // The entity itself is passed into the ray context along with the camera and target
            // points.
            net.minecraft.class_3965 hit = mc.field_1687.method_17742(new net.minecraft.class_3959(camera, target,
                    net.minecraft.class_3959.class_3960.field_23142,
                    net.minecraft.class_3959.class_242.field_1348, entity));
            // A ray counts as seen when its result type is field_1333, or when the hit point is
            // within 1.2 of the target by method_1025. The second case covers a ray that stops
            // just short of the target point.
            if (hit.method_17783() == net.minecraft.class_239.class_240.field_1333
                    || hit.method_17784().method_1025(target) < 1.2) return true;
        }
        // Reached only when all three rays were blocked away from their targets.
        return false;
    }
}
