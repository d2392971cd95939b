/*
 * Turns these settings into entity outlines in the Shapes.WORLD layer whenever emit runs. emit
 * walks the world's entity list and drops entities that are flagged by method_5767, switched off
 * for their category, past the distance slider or rejected by WorldVisuals.visible. It keeps only
 * the nearest maxCount and draws each one through draw or as a plain box. category gives each
 * entity a number that both visible and colorIndex read, so the three switches must stay in step.
 * The constructor stores itself in the static INSTANCE for forced, and tick asks field_61504 to
 * recheck whenever forced changes.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_11631;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

// Кастомизация хитбоксов сущностей: цвет, толщина и непрозрачность контура,
// отдельный цвет и видимость для каждой категории, заливка, анимация цвета и
// формы. Может работать и без F3+B (настройка always).
public final class HitboxCustomizer extends Module {
    public final Setting.Bool always = new Setting.Bool("always", "Показывать всегда (без F3+B)", true);
    public final Setting.Slider width = new Setting.Slider("width", "Толщина линий", 1.0, 6.0, 0.5, 2.0);
    /**
     * Percent, turned into a 0–255 alpha by multiplying by 2.55: 100 gives 255 and the minimum 20
     * gives 51.
     */
    public final Setting.Slider opacity = new Setting.Slider("opacity", "Прозрачность, %", 20.0, 100.0, 5.0, 100.0);

    // Сущности по категориям: вкл + свой цвет каждой.
    public final Setting.Bool players = new Setting.Bool("players", "Показывать игроков", true);
    /**
     * The third argument is the default index into Palette.NAMES, and colorIndex hands the current
     * index to Palette.color.
     */
    public final Setting.Mode playersColor = new Setting.Mode("playersColor", "Цвет игроков", 0, Palette.NAMES);
    public final Setting.Bool hostile = new Setting.Bool("hostile", "Показывать враждебных мобов", true);
    public final Setting.Mode hostileColor = new Setting.Mode("hostileColor", "Цвет враждебных мобов", 1, Palette.NAMES);
    public final Setting.Bool passive = new Setting.Bool("passive", "Показывать мирных существ", true);
    public final Setting.Mode passiveColor = new Setting.Mode("passiveColor", "Цвет мирных существ", 2, Palette.NAMES);
    public final Setting.Bool items = new Setting.Bool("items", "Показывать предметы", true);
    public final Setting.Mode itemsColor = new Setting.Mode("itemsColor", "Цвет предметов", 4, Palette.NAMES);
    public final Setting.Bool projectiles = new Setting.Bool("projectiles", "Показывать снаряды", true);
    public final Setting.Mode projectilesColor = new Setting.Mode("projectilesColor", "Цвет снарядов", 6, Palette.NAMES);

    public final Setting.Mode style = new Setting.Mode("style", "Вид хитбокса", 0, Shapes.HITBOX);
    public final Setting.Bool fill = new Setting.Bool("fill", "Заливка внутри", false);
    public final Setting.Mode fillStyle = new Setting.Mode("fillStyle", "Тип заливки", 0, Shapes.BLOCK_FILL);
    /**
     * Scaled the same way as opacity: the default 15 gives 38.25, which rounds to 38.
     */
    public final Setting.Slider fillAlpha = new Setting.Slider("fillAlpha", "Прозрачность заливки, %", 5.0, 60.0, 5.0, 15.0);
    /**
     * Passed to method_1014 on every box before fill and outline are drawn, so both use the
     * enlarged box.
     */
    public final Setting.Slider expand = new Setting.Slider("expand", "Отступ от модели", 0.0, 0.3, 0.01, 0.0);
    /**
     * A percent multiplier on elapsed time: 0 freezes the animation, 100 passes the time through
     * unchanged and 200 doubles its pace.
     */
    public final Setting.Slider speed = new Setting.Slider("speed", "Скорость анимации, %", 0.0, 400.0, 10.0, 100.0);
    public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 0.0, 400.0, 10.0, 100.0);

    public final Setting.Bool animate = new Setting.Bool("animate", "Анимация", true);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);

    public final Setting.Slider distance = new Setting.Slider("distance", "Дальность показа, блоков", 8.0, 128.0, 4.0, 64.0);
    public final Setting.Bool self = new Setting.Bool("self", "Показывать свой хитбокс", true);
    public final Setting.Bool hurtFlash = new Setting.Bool("hurtFlash", "Краснеет при уроне", false);
    public final Setting.Bool eyeLine = new Setting.Bool("eyeLine", "Показывать линию высоты глаз", true);
    public final Setting.Bool viewVector = new Setting.Bool("viewVector", "Показывать направление взгляда", true);
    public final Setting.Bool simpleFar = new Setting.Bool("simpleFar", "Дальние рисовать простой коробкой", true);
    public final Setting.Slider maxCount = new Setting.Slider("maxCount", "Максимум хитбоксов сразу", 5.0, 100.0, 5.0, 40.0);

    /**
     * Holds the most recently constructed module, and forced reads it.
     */
    public static HitboxCustomizer INSTANCE;

    public HitboxCustomizer() {
        super("hitbox", "Hitbox Customizer",
                "Настройка хитбоксов: цвет и толщина линий, какие сущности показывать, линия глаз и взгляд",
                "cube");
        INSTANCE = this;
        keybind.key = -1;
        // The array order becomes the settings list order, and each Section entry heads the
        // settings that follow it.
        for (Setting setting : new Setting[]{
                new Setting.Section("ВИД"), style, width, opacity,
                        expand, fill, fillStyle, fillAlpha, animate, speed, colorAnim, colorSpeed,
                new Setting.Section("КОГО ПОКАЗЫВАТЬ"),
                        players, playersColor, hostile, hostileColor, passive, passiveColor,
                        items, itemsColor, projectiles, projectilesColor,
                new Setting.Section("УПРАВЛЕНИЕ"),
                        always, self, distance, maxCount, simpleFar, hurtFlash, eyeLine, viewVector
        }) {
            settings.add(setting);
        }
        // Each condition reads its toggle through Draft.bool, so a colour or fill option is shown
        // only while its toggle is on.
        fillStyle.showIf(() -> Draft.bool(fill));
        fillAlpha.showIf(() -> Draft.bool(fill));
        speed.showIf(() -> Draft.bool(animate));
        colorSpeed.showIf(() -> Draft.bool(colorAnim));
        playersColor.showIf(() -> Draft.bool(players));
        hostileColor.showIf(() -> Draft.bool(hostile));
        passiveColor.showIf(() -> Draft.bool(passive));
        itemsColor.showIf(() -> Draft.bool(items));
        projectilesColor.showIf(() -> Draft.bool(projectiles));
        players.icon(class_1802.field_8575);
        hostile.icon(class_1802.field_8470);
        passive.icon(class_1802.field_8433);
        items.icon(class_1802.field_8143);
        projectiles.icon(class_1802.field_8107);
        finishSettings();
    }

    // Хитбоксы показываются принудительно, пока модуль включён и стоит always.
    public static boolean forced() {
        // Reading the field once means the null check and the calls that follow use the same
        // reference.
        HitboxCustomizer hc = INSTANCE;
        return hc != null && hc.isActive() && hc.always.value;
    }

    /**
     * Starts false, so the first tick in which forced is true triggers a recheck.
     */
    private boolean lastForced;

    // При смене принудительного режима просим перепроверить отладочные флаги.
    @Override
    public void tick() {
        class_310 mc = class_310.method_1551();
        boolean forced = forced();
        // When field_61504 is null, lastForced is left unchanged, so the same change is retried on
        // the next tick.
        if (forced != lastForced && mc.field_61504 != null) {
            lastForced = forced;
            mc.field_61504.method_72777();
        }
    }

    // Категории сущностей (порядок совпадает с colorIndex).
    private int category(class_1297 entity) {
        // The first match wins, so the order of these checks decides the category when an entity
        // matches more than one type; anything that matches none falls into 2.
        if (entity instanceof class_1657) {
            return 0;
        }
        if (entity instanceof class_1569) {
            return 1;
        }
        if (entity instanceof class_1542) {
            return 3;
        }
        if (entity instanceof class_1676) {
            return 4;
        }
        return 2;
    }

    /**
     * Numbers outside the four listed cases, 2 included, use the passive toggle.
     */
    public boolean visible(class_1297 entity) {
        return switch (category(entity)) {
            case 0 -> players.value;
            case 1 -> hostile.value;
            case 3 -> items.value;
            case 4 -> projectiles.value;
            default -> passive.value;
        };
    }

    /**
     * Takes the category number from category(), so any number that isn't listed gets
     * passiveColor.
     */
    public int colorIndex(int category) {
        return switch (category) {
            case 0 -> playersColor.index;
            case 1 -> hostileColor.index;
            case 3 -> itemsColor.index;
            case 4 -> projectilesColor.index;
            default -> passiveColor.index;
        };
    }

    // Рисует один хитбокс переданным Shapes.Draw. Цвет — из каталога Palette,
    // тон сдвигается по progress; при уроне контур красный.
    public void draw(Shapes.Draw draw, class_238 box, int category, double progress, boolean hurt) {
        // Math.round rounds halves up, so an opacity of 50 gives 127.5, which becomes 128.
        int alpha = (int) Math.round(opacity.value * 2.55);
        int colorIdx = colorIndex(category);
        // Colour time is progress times 0.25 times colorSpeed/100: at 100% a progress of 4 seconds
        // shifts the tone by 1.0, and with colorAnim off it stays 0, which fixes the tone.
        double colorTime = progress * 0.25 * (colorAnim.value ? colorSpeed.value : 0) / 100.0;
        double animTime = progress * (animate.value ? speed.value : 0) / 100.0;

        // The hurt colour ignores offset and keeps only the alpha: at full opacity it is
        // 0xFFFF3B3B.
        Shapes.Paint paint = offset -> hurt
                ? (alpha << 24) | 0xFF3B3B
                : Palette.color(colorIdx, colorTime + offset, alpha);

        class_238 shown = box.method_1014(expand.value);
        // The fill is queued before the outline, and both get the same enlarged box and the same
        // animTime.
        if (fill.value) {
            Shapes.blockFill(draw, fillStyle.index, shown, paint, (int) Math.round(fillAlpha.value * 2.55), animTime);
        }
        Shapes.hitbox(draw, style.index, shown, paint, (float) width.value, animTime);
    }

    // Добавляет хитбоксы видимых сущностей в мировой слой Shapes.
    void emit(class_310 mc, float alpha) {
        // Both the world and the local player are needed, since entities come from the first and
        // distances are measured from the second.
        if (!isActive() || mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        // Рисуем, если включено always либо хитбоксы включены вручную через F3+B.
        boolean manual = mc.field_61504 != null
                && mc.field_61504.method_72772(class_11631.field_61581);
        if (!always.value && !manual) {
            return;
        }
        // method_5858 is compared with the squared range, so the default 64 gives a limit of 4096.
        double maxSq = distance.value * distance.value;
        // Wall-clock seconds are used as progress, so colour and shape animation run at the same
        // pace whatever the frame rate.
        double now = System.nanoTime() / 1.0e9;

        List<class_1297> picked = new ArrayList<>();
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity.method_5767() || !visible(entity)) {
                continue;
            }
            if (entity.method_5858(mc.field_1724) > maxSq) {
                continue;
            }
            // отсев по видимости: не тратим лимит на невидимые
            if (!WorldVisuals.visible(entity.method_5829().method_1005(), 3.0)) {
                continue;
            }
            picked.add(entity);
        }
        // Sorting happens only when over the limit: with 55 picked and maxCount 40, the list is
        // sorted nearest first and the 15 farthest are dropped, and subList gives a view of the
        // sorted list.
        if (picked.size() > (int) maxCount.value) {
            picked.sort(Comparator.comparingDouble(entity -> entity.method_5858(mc.field_1724)));
            picked = picked.subList(0, (int) maxCount.value);
        }

        for (class_1297 entity : picked) {
            // The local player is skipped only after the cap, so it still uses one of the maxCount
            // slots.
            if (entity == mc.field_1724 && (!self.value || FreeLook.firstPerson(mc))) {
                continue;
            }
            // The box is shifted by method_30950(alpha) minus method_73189, so it moves with the
            // partial-tick value passed in as alpha.
            class_238 box = entity.method_5829().method_997(
                    entity.method_30950(alpha).method_1020(entity.method_73189()));
            // The red flash needs a class_1309 whose field_6235 is above 0.
            boolean hurt = hurtFlash.value && entity instanceof class_1309 living && living.field_6235 > 0;
            WorldVisuals.detail(box.method_1005());
            // Beyond 24 blocks (576 squared) the box is drawn in style 0 with animation time 0 and
            // no time-based colour shift, and neither fill nor the hurt colour is applied.
            if (simpleFar.value && entity.method_5858(mc.field_1724) > 24 * 24) {
                Shapes.hitbox(Shapes.WORLD, 0, box,
                        off -> Palette.color(colorIndex(category(entity)), off, (int) Math.round(opacity.value * 2.55)),
                        (float) width.value, 0);
            } else {
                draw(Shapes.WORLD, box, category(entity), now, hurt);
            }

            // Only class_1309 entities get the eye line and view vector, placed at the box bottom
            // field_1322 plus method_5751.
            if (entity instanceof class_1309) {
                double eyeY = box.field_1322 + entity.method_5751();
                class_243 center = box.method_1005();
                if (eyeLine.value) {
                    drawEyeLine(box, eyeY);
                }
                if (viewVector.value) {
                    class_243 eye = new class_243(center.field_1352, eyeY, center.field_1350);
                    // The look line ends 2.0 times method_5828 away from the eye point.
                    class_243 look = eye.method_1019(entity.method_5828(alpha).method_1021(2.0));
                    Shapes.WORLD.line(eye, look, 0xFF3B6BFF, (float) width.value);
                }
            }
        }
    }

    /**
     * Joins the four corners at eyeY into a closed loop: (i + 1) % 4 links corner 3 back to corner
     * 0.
     */
    private void drawEyeLine(class_238 box, double eyeY) {
        int color = 0xFFFF3B3B;
        float lineWidth = (float) width.value;
        class_243[] ring = {
                new class_243(box.field_1323, eyeY, box.field_1321),
                new class_243(box.field_1320, eyeY, box.field_1321),
                new class_243(box.field_1320, eyeY, box.field_1324),
                new class_243(box.field_1323, eyeY, box.field_1324)
        };
        for (int i = 0; i < 4; i++) {
            Shapes.WORLD.line(ring[i], ring[(i + 1) % 4], color, lineWidth);
        }
    }
}
