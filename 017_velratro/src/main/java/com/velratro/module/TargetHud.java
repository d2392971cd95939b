/*
 * Draws a HUD panel for the living entity under the crosshair. tick() picks the target and keeps
 * it for a while, and draw() lays out an avatar or item icon, the name, a health number and a
 * health bar that healthBar renders in the barStyle look. tick and draw share target, while only
 * draw uses displayedHp, animatedTarget and lastFrame to animate health and resets them when the
 * target changes. In editing mode a sample player at 14 of 20 health is drawn so the panel can be
 * placed without a target. Every draw writes w and h, including 0 when nothing is shown.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_742;

public final class TargetHud extends HudModule {
    public final Setting.Slider keep = new Setting.Slider("keep", "Держать после потери цели, сек", 0.0, 10.0, 1.0, 3.0);
    public final Setting.Bool smoothHp = new Setting.Bool("smoothHp", "Плавное изменение здоровья", true);
    public final Setting.Slider hpSpeed = new Setting.Slider("hpSpeed", "Длительность изменения, мс", 100.0, 1500.0, 50.0, 350.0);
    public final Setting.Slider headSize = new Setting.Slider("headSize", "Размер головы или значка", 12.0, 40.0, 1.0, 20.0);
    public final Setting.Slider nameSize = new Setting.Slider("nameSize", "Размер текста имени", 9.0, 22.0, 1.0, 13.0);
    public final Setting.Slider hpTextSize = new Setting.Slider("hpTextSize", "Размер текста здоровья", 9.0, 22.0, 1.0, 12.0);
    public final Setting.Slider barWidth = new Setting.Slider("barWidth", "Ширина полосы здоровья", 100.0, 280.0, 5.0, 166.0);
    public final Setting.Slider barHeight = new Setting.Slider("barHeight", "Высота полосы здоровья", 4.0, 18.0, 1.0, 7.0);
    public final Setting.Mode barStyle = new Setting.Mode("barStyle", "Вид полосы здоровья", 0, "Плавный цвет",
            "Расцветка", "Градиент", "Сегменты", "Блоки", "Точки", "Полосатая", "Неон",
            "Тонкая линия", "Рамка", "Двойная", "Бегущий блик", "Пульсация", "Лесенка", "Квадраты");
    public final Setting.Mode barColor = new Setting.Mode("barColor", "Расцветка полосы", 12, Palette.NAMES);
    public final Setting.Bool head = new Setting.Bool("head", "Показывать аватар (скин игрока)", true);
    public final Setting.Bool hpText = new Setting.Bool("hpText", "Показывать число здоровья", true);
    public final Setting.Bool shake = new Setting.Bool("shake", "Дрожать при уроне цели", true);

    /**
     * Current living target, or null when there is none.
     */
    private class_1309 target;
    /**
     * Wall-clock milliseconds when the target was last under the crosshair; tick compares it with
     * keep.
     */
    private long seenAt;
    /**
     * The entity that displayedHp belongs to. A mismatch makes draw snap to the real health
     * instead of animating.
     */
    private class_1309 animatedTarget;
    private float displayedHp;
    /**
     * nanoTime of the previous draw; 0 means no frame has been recorded yet.
     */
    private long lastFrame;

    public TargetHud() {
        super("targethud", "Target HUD", "Показывает имя, здоровье и невидимость цели", "target",
                0.60, 0.28);
        settings.add(keep);
        settings.add(smoothHp);
        settings.add(hpSpeed.showIf(() -> Draft.bool(smoothHp)));
        settings.add(head);
        settings.add(headSize.showIf(() -> Draft.bool(head)));
        settings.add(nameSize);
        settings.add(hpText);
        settings.add(hpTextSize.showIf(() -> Draft.bool(hpText)));
        settings.add(shake);
        settings.add(barStyle);
        // Style 0 blends its own red-to-green colour in healthBar, so the palette choice only
        // matters for other styles.
        settings.add(barColor.showIf(() -> Draft.mode(barStyle) != 0));
        settings.add(barWidth);
        settings.add(barHeight);
        finishSettings();
    }

    @Override public void tick() {
        class_310 mc = class_310.method_1551();
        // With no player or world, the target is cleared so that draw shows nothing.
        if (mc.field_1724 == null || mc.field_1687 == null) {
            target = null;
            return;
        }
        // A live living entity under the crosshair refreshes target and seenAt. Otherwise the
        // target is dropped once it dies or keep seconds pass; with keep 3, that is 3000 ms after
        // it was last seen.
        if (mc.field_1765 instanceof class_3966 entity && entity.method_17782() instanceof class_1309 living && living.method_5805()) {
            target = living;
            seenAt = System.currentTimeMillis();
        } else if (target != null && (!target.method_5805() || System.currentTimeMillis() - seenAt > keep.value * 1000)) {
            target = null;
        }
    }

    @Override protected void draw(class_332 context, float x, float y, boolean editing) {
        class_310 mc = class_310.method_1551();
        Gfx.beginGui();
        float k = k();
        String name;
        float hp;
        float max;
        if (editing || target == null || mc.field_1724 == null) {
            // Outside editing, an absent target collapses the panel to zero size and draws
            // nothing.
            if (!editing) { w = 0; h = 0; return; }
            name = "Игрок";
            hp = 14;
            max = 20;
        } else {
            name = target.method_5477().getString();
            hp = target.method_6032();
            // Max health is at least 1, so the ratio in healthBar never divides by zero.
            max = Math.max(1, target.method_6063());
        }
        boolean hidden = target != null && target.method_5767();
        // When method_5767 is true, only an empty panel of the usual size is drawn, and only while
        // bg is off. Clearing animatedTarget makes the next visible frame start from the real
        // health.
        if (hidden && !editing) {
            w = (float) barWidth.value * k + 24 * k;
            h = Math.max((float) headSize.value * k + 14 * k,
                    (float) Math.max(nameSize.value, hpTextSize.value) * k + (float) barHeight.value * k + 27 * k);
            if (!bg.value)
                HudStyle.panel(context, 0, x, y, w, h, 6, HudStyle.back(0, 150), 0, 0.0);
            animatedTarget = null;
            return;
        }
        long frame = System.nanoTime();
        if (editing) displayedHp = hp;
        else if (target == animatedTarget && lastFrame != 0) {
            if (!smoothHp.value) displayedHp = hp;
            else {
                // Speed is scaled so that a full bar's change takes hpSpeed ms. With max 20,
                // hpSpeed 350 and a 16 ms frame, the step is 20*0.016*1000/350 ≈ 0.91 hp. The time
                // step is capped at 0.1 s, so a stall can't cause a jump.
                float change = max * Math.min(0.1f, (frame - lastFrame) / 1_000_000_000f) * 1000 / (float) hpSpeed.value;
                // Moves toward hp by at most the remaining gap, so it never overshoots.
                displayedHp += Math.copySign(Math.min(Math.abs(hp - displayedHp), change), hp - displayedHp);
            }
        } else displayedHp = hp;
        animatedTarget = target;
        lastFrame = frame;
        float avatar = head.value ? (float) headSize.value * k : 0;
        // While field_6235 is positive, x wobbles by up to ±2.5 px on a sine wave with a period of
        // about 94 ms.
        if (shake.value && !editing && target != null && !hidden && target.field_6235 > 0)
            x += (float) Math.sin(System.nanoTime() / 15_000_000.0) * 2.5f;
        float size = (float) nameSize.value * k;
        float health = (float) hpTextSize.value * k;
        float textX = x + 10 * k + avatar + 5 * k;
        // Locale.ROOT keeps '.' as the decimal mark, and negative values show as 0.0.
        String value = hpText.value ? String.format(Locale.ROOT, "%.1f", Math.max(0, displayedHp)) : "";
        // Width is the larger of the bar plus padding and the content plus padding; at k=1 with
        // barWidth 166, it is at least 190.
        w = Math.max((float) barWidth.value * k + 24 * k, 28 * k + avatar + Gfx.width(Gfx.Face.BOLD, name, size)
                + Gfx.width(Gfx.Face.MEDIUM, value, health));
        // At k=1, a 20 px head gives 34 and 13 px text with a 7 px bar gives 47, so h is 47.
        h = Math.max(avatar + 14 * k, Math.max(size, health) + (float) barHeight.value * k + 27 * k);
        if (head.value && (editing || target == null))
            Gfx.skinFace(context, class_2960.method_60656("textures/entity/player/wide/steve.png"),
                    x + 9 * k, y + 5 * k, avatar);
        else if (head.value && target instanceof class_742 player)
            Gfx.skinFace(context, player.method_52814().comp_1626().comp_3627(), x + 9 * k, y + 5 * k, avatar);
        else if (head.value && target != null) {
            // For a non-player, its item is drawn in place of a face, scaled from 16 px to the
            // avatar size, unless method_7960 is true.
            class_1799 icon = target.method_31480();
            if (!icon.method_7960()) {
                context.method_51448().pushMatrix();
                context.method_51448().translate(x + 9 * k, y + 5 * k);
                context.method_51448().scale(avatar / 16, avatar / 16);
                context.method_51427(icon, 0, 0);
                context.method_51448().popMatrix();
            }
        }
        Gfx.text(context, Gfx.Face.BOLD, name, textX, y + 10 * k + size * 0.5f, ink(), size);
        // Right-aligned 12k from the panel's right edge.
        Gfx.text(context, Gfx.Face.MEDIUM, value, x + w - 12 * k - Gfx.width(Gfx.Face.MEDIUM, value, health),
                y + 10 * k + health * 0.5f, 0xFFFF8A8A, health);
        float bx = x + 12 * k;
        float bw = w - 24 * k;
        float bh = (float) barHeight.value * k;
        // The bar sits 9k above the bottom, and its fill ratio is clamped to 0–1.
        healthBar(context, bx, y + h - bh - 9 * k, bw, bh, Math.max(0, Math.min(1, displayedHp / max)));
    }

    private void healthBar(class_332 context, float x, float y, float width, float height, float progress) {
        int style = barStyle.index;
        int background = 0x44FFFFFF;
        // Style 0 blends from red to green by progress, so at 0.5 it is midway. Other styles take
        // the palette colour at phase().
        int color = style == 0 ? Gfx.lerp(0xFFFF4B4B, 0xFF4BE07A, progress)
                : Palette.color(barColor.index, phase(), 255);
        float fill = width * progress;
        if (style == 3 || style == 4 || style == 5 || style == 13 || style == 14) {
            // Block counts: style 3 has 10, style 4 has 5, style 13 has 16, and styles 5 and 14
            // have 20.
            int blocks = style == 3 ? 10 : style == 4 ? 5 : style == 13 ? 16 : 20;
            float piece = width / blocks;
            for (int i = 0; i < blocks; i++) {
                // The lit count is round(progress*blocks); at 0.7 with 10 blocks, 7 are lit.
                // Palettes 7 and up shift their phase per block.
                int blockColor = i < Math.round(progress * blocks)
                        ? Palette.color(barColor.index, phase() + (double) i / blocks * (barColor.index >= 7 ? 1 : 0), 255)
                        : background;
                // In the staircase style, heights rise from 35% to 100%. The minimum of 5 blocks
                // keeps blocks-1 above zero.
                float blockHeight = style == 13 ? height * (0.35f + 0.65f * i / (blocks - 1)) : height;
                float blockWidth = style == 14 || style == 5 ? Math.min(height, piece * 0.80f) : piece * 0.82f;
                float blockX = x + i * piece;
                float blockY = y + height - blockHeight;
                float radius = style == 5 ? blockWidth / 2 : style == 14 ? 0 : 2;
                Gfx.rrect(context, blockX, blockY, blockWidth, blockHeight, radius, blockColor);
            }
            return;
        }
        if (style == 8) {
            // The thin line keeps 30% of the height, at least 2 px, and is moved down 35%.
            y += height * 0.35f;
            height = Math.max(2, height * 0.30f);
        }
        if (style == 9)
            Gfx.box(context, x - 2, y - 2, width + 4, height + 4, (height + 4) / 2,
                    0, color);
        Gfx.rrect(context, x, y, width, height, height / 2, background);
        if (style == 7)
            Gfx.glow(context, x, y, Math.max(1, fill), height, height / 2, color, 1);
        float fillHeight = style == 10 ? height / 2 - 0.5f : height;
        // Clips all later drawing to the filled width (at least 0.5 px) until the method_44380
        // call at the end. The neon glow above is drawn before clipping.
        Gfx.scissor(context, x, y, Math.max(0.5f, fill), height);
        if (style == 2) {
            // 3 px gradient stripes whose phase shifts by up to 0.5 across the bar.
            for (float stripe = 0; stripe < width; stripe += 3) {
                Gfx.fillRect(context, x + stripe, y, 3, height,
                        Palette.color(barColor.index, phase() + stripe / width * 0.5, 255));
            }
        } else {
            Gfx.rrect(context, x, y, width, fillHeight, fillHeight / 2,
                    style == 12 ? Gfx.a(color, 0.60f + 0.40f * (float) Math.sin(System.nanoTime() / 160_000_000.0)) : color);
            if (style == 10)
                Gfx.rrect(context, x, y + height - fillHeight, width, fillHeight, fillHeight / 2, color);
        }
        if (style == 6)
            for (float stripe = 0; stripe < width; stripe += 8)
                Gfx.fillRect(context, x + stripe, y, 3, height, 0x55000000);
        if (style == 11) {
            float period = 1400;
            // The highlight sweeps from x-30 to x+fill every 1400 ms; at 700 ms with fill 100, it
            // sits at x+35.
            float highlightX = x + (System.currentTimeMillis() % (long) period / period * (fill + 30) - 30);
            Gfx.fillRect(context, highlightX, y, 14, height, 0x66FFFFFF);
        }
        context.method_44380();
    }
}
