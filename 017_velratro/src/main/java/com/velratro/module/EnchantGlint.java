/*
 * Draws a custom enchantment glint into a 64×64 texture and decides, per item stack, whether the
 * custom glint, the game's glint or no glint is shown. Render code asks custom and hidden about
 * each stack and takes render types from itemType, armorType and maceType, which create the
 * textures, types and buffers on first call. Each frame update recolours the mace tint, uploads
 * the pixels a single background thread finished earlier and queues the next batch. colorAt runs
 * on that thread and reads the settings that the UI changes, so the texture trails the settings by
 * one batch.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.mixin.AbstractTextureAccessor;
import com.velratro.mixin.BufferSourceAccessor;
import com.velratro.mixin.RenderTypeInvoker;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_12245;
import net.minecraft.class_12247;
import net.minecraft.class_12250;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_9799;

import org.slf4j.LoggerFactory;

/**
 * Свой блеск зачарования: своя текстура и свои типы рендера, узор и цвет
 * которых пересчитываются на фоновом потоке и заливаются в текстуру.
 * Отдельно держит текстуру подсветки булавы.
 */
public final class EnchantGlint extends Module {

    /** Живой экземпляр модуля для статических проверок из рендера. */
    public static EnchantGlint INSTANCE;

    /**
     * Indexes 0–14 are drawn by pattern with a palette colour; 15 and up are passed to GlintThemes
     * as style index minus 15, so order here is part of the saved setting value.
     */
    public static final String[] STYLES = {
            "Волны", "Полосы", "Диагонали", "Сетка", "Точки", "Звёзды",
            "Молнии", "Пламя", "Чешуя", "Соты", "Круги", "Искры",
            "Сплошной свет", "Спираль", "Блики", "Лава", "Пламя Края",
            "Молнии 3D", "Иней", "Пустота", "Природа", "Золото", "Душа",
            "Призма", "Звёздное небо",
    };
    /** С этого номера стили берут рисунок из {@link GlintThemes}, а не из {@link #pattern}. */
    private static final int THEMES_FROM = 15;
    /**
     * Width and height of the glint texture and of every pixel batch; pixel i sits at x = i %
     * SIZE, y = i / SIZE.
     */
    public static final int SIZE = 64;

    // Пиксели считаем на фоновом потоке, в кадре только заливаем готовую картинку.
    private static final ExecutorService PAINTER = Executors.newSingleThreadExecutor(r -> {
        // The thread is a daemon, so a pending batch never keeps the JVM alive on exit.
        Thread t = new Thread(r, "velratro-glint");
        t.setDaemon(true);
        return t;
    });
    /**
     * The last submitted batch; null until the first update. The render thread writes it and the
     * worker only fills the returned array.
     */
    private static Future<int[]> painting;

    /**
     * Styles at THEMES_FROM and above ignore color, scale and colorAnim, which is why those
     * settings are hidden for them.
     */
    public final Setting.Mode style = new Setting.Mode("style", "Вид блеска", 0, STYLES);
    // Палитра с дополнительным пунктом «свой».
    public final Setting.Mode color = new Setting.Mode("color", "Цвет", 5,
            HudModule.withCustom(Palette.NAMES));
    public final Setting.Color own = new Setting.Color("own", "Свой цвет", 0xB07CFF);
    public final Setting.Slider strength = new Setting.Slider("strength", "Яркость, %", 20, 200, 10, 100);
    public final Setting.Slider scale = new Setting.Slider("scale", "Частота узора", 1f, 6f, 1f, 2f);
    public final Setting.Bool animate = new Setting.Bool("animate", "Движение узора", true);
    public final Setting.Slider speed = new Setting.Slider("speed", "Скорость движения, %", 10, 400, 10, 100);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
    public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 10, 400, 10, 100);

    /** Что показывать на предметах, где свой блеск выключен: обычный блеск игры или никакого. */
    public final Setting.Mode others = new Setting.Mode("others", "Где выключено", 0,
            "Обычный блеск игры", "Без блеска");

    /** Текстура своего блеска и типы рендера для предметов и брони. */
    private static final class_2960 TEXTURE = class_2960.method_60655("velratro", "glint");
    private static class_1043 texture;
    private static class_1921 item, armor;
    /**
     * System.nanoTime of the last accepted update, used for the 66 ms throttle.
     */
    private static long drawnAt;

    /** Текстура 4×4 и тип рендера для подсветки булавы. */
    private static final class_2960 MACE = class_2960.method_60655("velratro", "mace_tint");
    private static class_1043 maceTexture;
    private static class_1921 mace;
    /**
     * Last colour written into the mace image; reset to 0 on creation, and since every computed
     * colour carries alpha 0xFF it never equals 0, so the first updateMace always paints.
     */
    private static int maceColor;

    /** Группы предметов: общий переключатель и переключатель на каждый вид. */
    private final List<Group> groups = new ArrayList<>();

    /** Блеск на предметах, не попавших ни в одну группу. */
    private final Setting.Bool rest;

    /**
     * A group's master switch gates all its kinds: a kind matches only through its group, and the
     * group's all value decides together with the kind's own switch.
     */
    private record Group(Setting.Bool all, List<Kind> kinds) {}

    private record Kind(Setting.Bool on, Predicate<String> match) {}

    public EnchantGlint() {
        super("glint", "Enchant Glint",
                "Свой блеск зачарования на броне, оружии и инструментах: 15 видов",
                "sparkles");
        // Static checks from render code go through this field, so the last constructed module is
        // the one that counts.
        INSTANCE = this;
        // Без клавиши по умолчанию.
        keybind.key = -1;
        settings.addAll(List.of(new Setting.Section("ВИД"),
                style, color, own, strength, scale,
                animate, speed, colorAnim, colorSpeed, others));
        // The own colour is shown only when the colour index equals Palette.NAMES.length, the slot
        // after every palette name, and the style still uses palette colours.
        own.showIf(() -> Draft.mode(color) == Palette.NAMES.length
                && Draft.mode(style) < THEMES_FROM);
        // Цвет, частота узора и переливание действуют только на свои узоры,
        // у стилей из GlintThemes свой рисунок и своя палитра.
        Setting[] ownStyle = {color, scale, colorAnim};
        for (Setting setting : ownStyle) {
            setting.showIf(() -> Draft.mode(style) < THEMES_FROM);
        }
        speed.showIf(() -> Draft.bool(animate));
        colorSpeed.showIf(() -> Draft.bool(colorAnim) && Draft.mode(style) < THEMES_FROM);

        // Group order and kind order inside a group decide which kind wins in selected, since the
        // first match returns.
        group("БРОНЯ", "armor", "Блеск на броне", new Object[][] {
                {"Шлем", "_helmet", class_1802.field_8805},
                {"Нагрудник", "_chestplate", class_1802.field_8058},
                {"Поножи", "_leggings", class_1802.field_8348},
                {"Ботинки", "_boots", class_1802.field_8285},
                {"Элитры", "elytra", class_1802.field_8833},
        });
        group("ОРУЖИЕ", "weapons", "Блеск на оружии", new Object[][] {
                {"Меч", "_sword", class_1802.field_8802},
                {"Булава", "mace", class_1802.field_49814},
                {"Копьё", "_spear", class_1802.field_8371},
                {"Лук", "=bow", class_1802.field_8102},
                {"Арбалет", "crossbow", class_1802.field_8399},
                {"Трезубец (в инвентаре)", "trident", class_1802.field_8547},
        });
        group("ИНСТРУМЕНТЫ", "tools", "Блеск на инструментах", new Object[][] {
                {"Топор", "_axe", class_1802.field_8556},
                {"Кирка", "_pickaxe", class_1802.field_8377},
                {"Лопата", "_shovel", class_1802.field_8250},
                {"Мотыга", "_hoe", class_1802.field_8527},
                {"Удочка", "fishing_rod", class_1802.field_8378},
                {"Ножницы", "shears", class_1802.field_8868},
                {"Огниво", "flint_and_steel", class_1802.field_8884},
        });

        // Finished settings come last: finishSettings runs after every setting, including rest,
        // has been added.
        settings.add(new Setting.Section("ДРУГОЕ"));
        this.rest = new Setting.Bool("rest", "Книги, яблоки и остальные предметы", true);
        this.rest.icon(class_1802.field_8598);
        settings.add(rest);
        finishSettings();
    }

    /** Секция группы: общий переключатель, под ним переключатель каждого вида.
     *  Путь с «_» в начале сравнивается по окончанию id, иначе — целиком
     *  («=» только убирается). */
    private void group(String name, String key, String what, Object[][] kinds) {
        // The master switch's key is the bare group key, e.g. "armor", while kinds get
        // "armor_helmet" and so on.
        Setting.Bool all = new Setting.Bool(key, what, true);
        settings.add(new Setting.Section(name));
        settings.add(all);
        List<Kind> made = new ArrayList<>();
        for (Object[] spec : kinds) {
            String path = (String) spec[1];
            // Key is group key plus path with "=" removed and one leading "_" dropped: "_sword" in
            // weapons gives "weapons_sword", "=bow" gives "weapons_bow".
            Setting.Bool on = new Setting.Bool(key + "_" + path.replace("=", "").replaceFirst("^_", ""),
                    (String) spec[0], true);
            on.icon((class_1792) spec[2]);
            on.showIf(() -> Draft.bool(all));
            settings.add(on);
            // A leading "_" matches by suffix, so "_sword" catches "diamond_sword" and
            // "netherite_sword"; anything else must equal the id, so "=bow" matches "bow" but not
            // "crossbow".
            Predicate<String> match = path.startsWith("_")
                    ? id -> id.endsWith(path) : id -> id.equals(path.replace("=", ""));
            made.add(new Kind(on, match));
        }
        groups.add(new Group(all, made));
    }

    /** Включён ли свой блеск для предмета: решает первый подходящий вид, иначе «rest». */
    private boolean selected(class_1799 stack) {
        // Only the registry path is compared, without namespace, so "minecraft:diamond_sword" is
        // tested as "diamond_sword".
        String id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        for (Group group : groups) {
            for (Kind kind : group.kinds) {
                if (kind.match.test(id)) {
                    // The first matching kind decides alone: a disabled sword returns false even
                    // when rest is on, and no later kind is consulted.
                    return group.all.value && kind.on.value;
                }
            }
        }
        // Items no kind matched, e.g. "book", fall back to the rest switch.
        return rest.value;
    }

    /** Рисовать ли на предмете свой блеск. */
    public static boolean custom(class_1799 stack) {
        EnchantGlint g = INSTANCE;
        // False before the module exists or while it is inactive, so the game's own glint is used
        // then.
        return g != null && g.isActive() && g.selected(stack);
    }

    /** Убирать ли блеск совсем: предмет не выбран и выбран режим «Без блеска». */
    public static boolean hidden(class_1799 stack) {
        EnchantGlint g = INSTANCE;
        // Hiding needs the stack to be unselected and others set to index 1, "Без блеска"; index 0
        // keeps the game's glint.
        return g != null && g.isActive() && !g.selected(stack) && g.others.index == 1;
    }

    /**
     * Fractional part towards negative infinity, so -0.25 gives 0.75 and patterns repeat
     * seamlessly for shifted coordinates.
     */
    private static double frac(double v) { return v - Math.floor(v); }
    /** Полоса шириной {@code width} вокруг середины каждого периода. */
    private static double line(double t, double width) {
        // Peaks at 1 where frac(t) is 0.5 and falls linearly to 0 at width/2 either side; with
        // width 0.45, t = 2.7 gives 1 − 0.2·2/0.45 ≈ 0.11.
        return Math.max(0, 1 - Math.abs(frac(t) - 0.5) * 2 / width);
    }

    /** Яркость узора 0..1 в точке (u, v) для стилей до {@link #THEMES_FROM}. */
    public static double pattern(int style, double u, double v) {
        double turn = Math.PI * 2, a = frac(u), b = frac(v);
        double cu = a - 0.5, cv = b - 0.5, r = Math.hypot(cu, cv);
        return switch (style) {
            // Horizontal bands, two per tile, bent by one sine period across u.
            case 0 -> line(b * 2.0 + Math.sin(a * turn) * 0.25, 0.45);
            case 1 -> line(b * 4, 0.5);
            case 2 -> line((a + b) * 3, 0.45);
            // Grid: the brighter of vertical and horizontal lines in a 4×4 cell layout.
            case 3 -> Math.max(line(a * 4, 0.22), line(b * 4, 0.22));
            // Round dots of radius 0.28 at the centre of each 4×4 cell.
            case 4 -> Math.max(0, 1 - Math.hypot(frac(a * 4) - 0.5, frac(b * 4) - 0.5) / 0.28);
            case 5 -> {
                double x = frac(a * 3) - 0.5, y = frac(b * 3) - 0.5;
                // cos(2θ)^6 peaks at 0°, 90°, 180° and 270°, giving four-pointed stars whose
                // radius ranges from 0.16 between points to 0.42 at the tips.
                double lim = 0.16 + 0.26 * Math.pow(Math.abs(Math.cos(Math.atan2(y, x) * 2)), 6);
                yield Math.hypot(x, y) < lim ? 1 : 0;
            }
            case 6 -> line(a * 2 + Math.abs(frac(b * 4) - 0.5) * 0.9 + Math.sin(b * turn * 3) * 0.08, 0.2);
            case 7 -> Math.pow(frac(b * 2 + Math.sin(a * turn * 3) * 0.12
                    + Math.sin(a * turn * 7) * 0.05), 2.5);
            // Every other row shifts half a cell along u, so the arcs stagger like scales.
            case 8 -> Math.max(0, 1 - Math.abs(Math.hypot(frac(a * 4 + (Math.floor(b * 6) % 2) * 0.5) - 0.5,
                    frac(b * 6) * 0.7) - 0.5) / 0.12);
            case 9 -> {
                double t1 = Math.abs(frac(a * 4 + (Math.floor(b * 4) % 2) * 0.5) - 0.5);
                // Cell edges light up at 1 while the interior stays faint at 0.05.
                yield Math.max(t1, t1 * 0.5 + Math.abs(frac(b * 4) - 0.5) * 0.87) > 0.4 ? 1 : 0.05;
            }
            case 10 -> line(r * 6, 0.35);
            case 11 -> {
                // Cheap hash of the 16×16 cell coordinates; each cell keeps the same value, so
                // sparks stay in place until drift moves the grid.
                int h = (int) (a * 16) * 73856093 ^ (int) (b * 16) * 19349663;
                // Roughly one cell in seven lights up, at a level between 0.5 and 0.995 also taken
                // from the hash.
                yield (h >>> 7) % 7 == 0 ? 0.5 + ((h >>> 11) % 100) / 200.0 : 0;
            }
            case 12 -> 0.6;
            // Three spiral arms from the tile centre, fading to 0 at radius 0.625.
            case 13 -> line(Math.atan2(cv, cu) / turn * 3 + r * 3, 0.4) * Math.max(0, 1 - r * 1.6);
            // Style 14 and any other index: two sharpened diagonal sine bands, the second weaker
            // and narrower.
            default -> Math.max(Math.pow(Math.max(0, Math.sin((a + b) * turn)), 8),
                    0.7 * Math.pow(Math.max(0, Math.sin((a * 2 - b) * turn)), 14));
        };
    }

    /**
     * Цвет блеска в точке текстуры. Стили с {@link #THEMES_FROM} берут готовый
     * рисунок из {@link GlintThemes}, остальные — узор {@link #pattern} с
     * выбранной палитрой, умноженный на яркость.
     */
    public int colorAt(double u, double v, double time) {
        // Theme styles get time already scaled by speed and a strength factor, and return the
        // final colour themselves.
        if (style.index >= THEMES_FROM) {
            return GlintThemes.color(style.index - THEMES_FROM, u, v,
                    animate.value ? time * speed.value / 100.0 : 0, strength.value / 100.0);
        }
        double drift = animate.value ? time * 0.12 * speed.value / 100.0 : 0;
        double shift = colorAnim.value ? time * 0.15 * colorSpeed.value / 100.0 : 0;
        // scale·4 repeats per tile, e.g. scale 2 gives 8; v drifts at 0.6 of u's rate, so the
        // pattern moves diagonally.
        double brightness = pattern(style.index, u * scale.value * 4 + drift, v * scale.value * 4 + drift * 0.6)
                * strength.value / 100.0;

        // Palette.custom is shared static state set just before the lookup; this runs on the
        // painter thread.
        Palette.custom = own.value;
        // The palette is sampled along u + v, so colour varies diagonally and colorAnim slides it
        // over time.
        int c = Palette.color(color.index, shift + (u + v) * 0.5, 255);
        // Strength up to 200% can push brightness to 2, so channels are clamped: 200 × 1.5 = 300
        // becomes 255.
        int r = Math.min(255, (int) (((c >> 16) & 0xFF) * brightness));
        int g = Math.min(255, (int) (((c >> 8) & 0xFF) * brightness));
        int b = Math.min(255, (int) ((c & 0xFF) * brightness));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Лениво создаём текстуру и тип рендера подсветки булавы. */
    private static void ensureMace() {
        // The mace render type doubles as the created flag, so creation runs once.
        if (mace != null) {
            return;
        }
        class_310 client = class_310.method_1551();
        maceTexture = new class_1043(() -> "velratro mace", new class_1011(4, 4, true));
        ((AbstractTextureAccessor) maceTexture).velratro$setSampler(
                RenderSystem.getSamplerCache().method_75297(FilterMode.LINEAR));
        client.method_1531().method_4616(MACE, maceTexture);
        mace = RenderTypeInvoker.velratro$create("velratro_mace",
                class_12247.method_75927(class_10799.field_56816)
                        .method_75934("Sampler0", MACE)
                        .method_75933(class_12250.field_64069)
                        .method_75938());
        ((BufferSourceAccessor) client.method_22940().method_23000())
                .velratro$fixed().put(mace, new class_9799(mace.method_22722()));
        // Forces the next updateMace to repaint the fresh image.
        maceColor = 0;
    }

    public static class_1921 maceType() {
        ensureMace();
        return mace;
    }

    /** Перекрашиваем текстуру булавы, только когда сменился цвет заряда. */
    private static void updateMace() {
        MaceHelper helper = MaceHelper.INSTANCE;
        // maceTexture exists only after maceType was called, so nothing is painted before the mace
        // is first rendered.
        if (helper == null || !helper.isActive() || maceTexture == null) {
            return;
        }
        int full = MaceHelper.COLORS[MaceHelper.stage(MaceHelper.charge())];
        // Сила подсветки масштабирует каждый канал цвета стадии.
        double scale = helper.tintPower.value / 100.0;
        // Example: stage colour 0xFF8000 at 50% gives 127, 64, 0, i.e. 0xFF7F4000.
        int c = 0xFF000000
                | ((int) (((full >> 16) & 0xFF) * scale)) << 16
                | ((int) (((full >> 8) & 0xFF) * scale)) << 8
                | ((int) ((full & 0xFF) * scale));
        class_1011 image = maceTexture.method_4525();
        // Skips the 16 pixel writes and method_4524 when the colour is unchanged.
        if (c == maceColor || image == null) {
            return;
        }
        maceColor = c;
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                image.method_61941(x, y, c);
            }
        }
        maceTexture.method_4524();
    }

    /** Лениво создаём текстуру блеска и типы рендера для предметов и брони. */
    private static void ensure() {
        // Same once-only pattern as ensureMace, keyed on item; texture and armor are created
        // together with it.
        if (item != null) {
            return;
        }
        class_310 client = class_310.method_1551();
        texture = new class_1043(() -> "velratro glint", new class_1011(SIZE, SIZE, true));
        ((AbstractTextureAccessor) texture).velratro$setSampler(
                RenderSystem.getSamplerCache().method_75297(FilterMode.LINEAR));
        client.method_1531().method_4616(TEXTURE, texture);

        item = RenderTypeInvoker.velratro$create("velratro_glint",
                class_12247.method_75927(class_10799.field_56816)
                        .method_75934("Sampler0", TEXTURE)
                        .method_75933(class_12250.field_64069)
                        .method_75938());

        // The armor type shares the glint texture but differs in the class_12250 field and an
        // extra method_75930 call.
        armor = RenderTypeInvoker.velratro$create("velratro_armor_glint",
                class_12247.method_75927(class_10799.field_56816)
                        .method_75934("Sampler0", TEXTURE)
                        .method_75933(class_12250.field_64071)
                        .method_75930(class_12245.field_63976)
                        .method_75938());

        // Each new type gets its own buffer in the map exposed by the accessor, sized from the
        // type's method_22722.
        var buffers = ((BufferSourceAccessor) client.method_22940().method_23000()).velratro$fixed();
        buffers.put(item, new class_9799(item.method_22722()));
        buffers.put(armor, new class_9799(armor.method_22722()));
    }

    public static class_1921 itemType() {
        ensure();
        return item;
    }

    public static class_1921 armorType() {
        ensure();
        return armor;
    }

    /** Не чаще раза в 66 мс заливаем готовую картинку и заказываем следующую. */
    public static void update() {
        // The mace tint is refreshed even when this module is inactive, as it depends only on
        // MaceHelper.
        updateMace();
        EnchantGlint g = INSTANCE;
        // texture is null until itemType or armorType has run, so no batches are painted before
        // the glint is first needed.
        if (g == null || !g.isActive() || texture == null) {
            return;
        }
        long now = System.nanoTime();
        // около пятнадцати обновлений в секунду, и только если прошлый расчёт готов
        if (now - drawnAt < 66_000_000L || (painting != null && !painting.isDone())) {
            return;
        }
        drawnAt = now;
        class_1011 img = texture.method_4525();
        if (img == null) {
            return;
        }
        // Time is captured here so the whole batch uses one moment, in seconds.
        double time = now / 1e9;

        // сперва заливаем то, что досчитал прошлый раз
        if (painting != null) {
            try {
                // get does not block: painting is non-null here only when isDone was true above.
                int[] done = painting.get();
                for (int y = 0; y < SIZE; y++) {
                    for (int x = 0; x < SIZE; x++) {
                        img.method_61941(x, y, done[y * SIZE + x]);
                    }
                }
                texture.method_4524();
            } catch (Exception e) {
                LoggerFactory.getLogger("velratro").warn("glint", e);
            }
        }
        // The new batch's pixels are uploaded on a later update, so what is shown is one step
        // behind.
        painting = PAINTER.submit(() -> {
            int[] px = new int[SIZE * SIZE];
            for (int i = 0; i < px.length; i++) {
                // i = 130 gives x = 2, y = 2, so u = v = 2/64 = 0.03125; u and v stay in [0, 1).
                double u = (i % SIZE) / (double) SIZE;
                double v = (i / SIZE) / (double) SIZE;
                px[i] = g.colorAt(u, v, time);
            }
            return px;
        });
    }
}
