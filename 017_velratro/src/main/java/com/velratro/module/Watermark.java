/*
 * Watermark draws a HUD label from text blocks: the name first if enabled, then FPS, ping, nick,
 * coordinates and time in that order. The draw method rebuilds these blocks on every call. It
 * measures the total width with the same spacing the drawing loop uses, stores that width and the
 * height in w and h, and then draws the logo, each block and a separator before every block after
 * the first. The separator method colors and shapes each separator from the sepColor, sepCustom
 * and separator settings.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;

/**
 * HUD label: the {@code velratro} name plus optional FPS, ping, nick, coordinates and time, joined by
 * a chosen separator. The measuring pass mirrors the drawing pass.
 */
public final class Watermark extends HudModule {

    public Watermark() {
        super("watermark", "Watermark",
                "Название вверху экрана и по выбору FPS, пинг, ник, координаты и время",
                "tag", 0.42, 0.012);
        // The settings are shown in the order of this array. The fields it reads are already
        // initialized here because field initializers run before the constructor body.
        for (Setting s : new Setting[] {name, nameColor, logo, fps, ping, nick, time, coords,
                separator, sepColor, sepCustom, spacing, shadow}) settings.add(s);
        // Child settings are only shown while their parent applies.
        nameColor.showIf(() -> Draft.bool(name));
        // The logo is only offered while the name is shown.
        logo.showIf(() -> Draft.bool(name));
        // Index 14 is the last separator option, which separator() draws as nothing, so its color
        // controls are hidden.
        sepColor.showIf(() -> Draft.mode(separator) != 14);
        // The custom color is only used when sepColor sits at index Palette.NAMES.length, the
        // value separator() treats as custom.
        sepCustom.showIf(() -> Draft.mode(separator) != 14 && Draft.mode(sepColor) == Palette.NAMES.length);
        finishSettings();
    }

    public final Setting.Bool name = new Setting.Bool("name", "Показывать название", true);
    public final Setting.Bool fps = new Setting.Bool("fps", "Показывать FPS", true);
    public final Setting.Bool ping = new Setting.Bool("ping", "Показывать пинг", true);
    public final Setting.Bool nick = new Setting.Bool("nick", "Показывать ник", true);
    public final Setting.Bool time = new Setting.Bool("time", "Показывать время", false);
    public final Setting.Bool coords = new Setting.Bool("coords", "Показывать координаты", false);
    public final Setting.Mode nameColor = new Setting.Mode("nameColor", "Цвет названия", 3, Palette.NAMES);
    public final Setting.Mode separator = new Setting.Mode("separator", "Разделитель", 0,
            "Точка", "Квадрат", "Ромб", "Черта", "Две черты", "Косая черта", "Двоеточие", "Стрелка",
            "Плюс", "Звёздочка", "Тире-точка", "Волна", "Скобка", "Три точки", "Пробел");
    public final Setting.Mode sepColor = new Setting.Mode("sepColor", "Цвет разделителя", 5, HudModule.withCustom(Palette.NAMES));
    public final Setting.Color sepCustom = new Setting.Color("sepCustom", "Свой цвет разделителя", 0x6D8DFF);
    /** The velratro glyph before the name, in the same color. */
    public final Setting.Bool logo = new Setting.Bool("logo", "Показывать значок", true);
    public final Setting.Slider spacing = new Setting.Slider("spacing", "Расстояние между блоками", 4, 24, 1, 9);
    public final Setting.Bool shadow = new Setting.Bool("shadow", "Тень текста", true);

    public static final String NAME = "velratro";

    @Override
    protected void draw(class_332 c, float x, float y, boolean settingsOpen) {
        class_310 mc = class_310.method_1551();

        List<String> parts = new ArrayList<>();
        if (fps.value) parts.add("FPS " + mc.method_47599());
        if (ping.value) {
            class_640 entry = mc.method_1562() != null && mc.field_1724 != null
                    ? mc.method_1562().method_2871(mc.field_1724.method_5667()) : null;
            // Without a network handler, player or list entry, the ping reads "0 мс".
            parts.add((entry == null ? 0 : entry.method_2959()) + " мс");
        }
        // The nick block is skipped whenever Streamer.hides returns true for the string from
        // method_1548().method_1676().
        if (nick.value && mc.field_1724 != null && !GameHelpers.Streamer.hides(mc.method_1548().method_1676()))
            parts.add(mc.field_1724.method_7334().name());
        if (coords.value && mc.field_1724 != null)
            parts.add(String.format(java.util.Locale.ROOT, "XYZ %d %d %d",
                    (int) Math.floor(mc.field_1724.method_23317()), (int) Math.floor(mc.field_1724.method_23318()),
                    (int) Math.floor(mc.field_1724.method_23321())));
        if (time.value) parts.add(java.time.LocalTime.now().format(CLOCK));
        Gfx.beginGui();
        float s = k();
        float size = 12 * s;
        float h = 24 * s;
        float pad = 11 * s;
        float sp = (float) spacing.value * s;
        float line = 3 * s;

        List<String> blocks = new ArrayList<>();
        if (name.value) blocks.add(NAME);
        blocks.addAll(parts);
        // With every block turned off, nothing is drawn but the element keeps a 40*s wide box.
        if (blocks.isEmpty()) { w = 40 * s; this.h = h; return; }

        float logoW = (name.value && logo.value) ? Gfx.widthAtHeight("mono-wide", size * 0.8f) + 6 * s : 0;

        // Width is 2*pad + logoW + the text widths + (n-1)*(line + 2*sp). With s=1, spacing 9 and
        // two blocks that is the text widths + 22 + 21. The starting -sp cancels the extra sp
        // added after the last block.
        float width = pad * 2 - sp + logoW;
        for (int i = 0; i < blocks.size(); i++)
            width += Gfx.width(i == 0 && name.value ? Gfx.Face.BOLD : Gfx.Face.MEDIUM, blocks.get(i), size) + sp
                    + (i > 0 ? line + sp : 0);
        w = width;
        this.h = h;

        float xx = x + pad;
        float cy = y + h / 2;
        // A single color is shared by the logo and the name.
        int col = Palette.color(nameColor.index, phase(), 255);

        // logo is 0.8 of the text size high, centered on the line
        if (logoW > 0) {
            // The top sits 0.4*size above the center, and the height is 0.8*size, so the logo is
            // vertically centered on the text line.
            Gfx.imageH(c, "mono-wide", xx, cy - size * 0.4f, size * 0.8f, col);
            xx += logoW;
        }

        for (int i = 0; i < blocks.size(); i++) {
            boolean title = i == 0 && name.value;
            Gfx.Face face = title ? Gfx.Face.BOLD : Gfx.Face.MEDIUM;
            if (i > 0) {
                // The separator is centered sp + 0.5 past the previous block, and the next line
                // advances to sp past the separator, 0.5 less than the measuring pass reserves.
                separator(c, xx + sp + 0.5f, cy, line, size);
                xx += line + sp * 2 - 0.5f;
            }
            int color = title ? col : ink();
            // The shadow is drawn first, offset by 0.7, so the real text covers it.
            if (shadow.value) Gfx.text(c, face, blocks.get(i), xx + 0.7f, cy + 0.7f, 0x66000000, size);
            Gfx.text(c, face, blocks.get(i), xx, cy, color, size);
            xx += Gfx.width(face, blocks.get(i), size);
        }
    }

    /** A separator in a palette color or a custom one, or none. */
    private void separator(class_332 c, float x, float cy, float line, float size) {
        // Custom colors are stored without alpha, so OR-ing 0xFF000000 makes them opaque.
        int color = sepColor.index == Palette.NAMES.length ? (0xFF000000 | sepCustom.value)
                : Palette.color(sepColor.index, phase(), 255);
        switch (separator.index) {
            case 0 -> Gfx.rrect(c, x - line / 2, cy - line / 2, line, line, line / 2, color);
            case 1 -> Gfx.fillRect(c, x - line / 2, cy - line / 2, line, line, color);
            // Five rows line/3 tall with widths 1, 3, 5, 3, 1 times line/3 form a diamond.
            case 2 -> {
                for (int i = -2; i <= 2; i++) {
                    float wd = (5 - 2 * Math.abs(i)) * line / 3;
                    Gfx.fillRect(c, x - wd / 2, cy + i * line / 3, wd, line / 3, color);
                }
            }
            // A vertical bar 0.9*size tall and line/3 wide.
            case 3 -> Gfx.fillRect(c, x - line / 6, cy - size * 0.45f, line / 3, size * 0.9f, color);
            case 4 -> {
                Gfx.fillRect(c, x - line / 2, cy - size * 0.4f, line / 4, size * 0.8f, color);
                Gfx.fillRect(c, x + line / 4, cy - size * 0.4f, line / 4, size * 0.8f, color);
            }
            case 14 -> { }
            default -> {
                String[] glyphs = {"/", ":", "›", "+", "*", "-·", "~", "|", "···"};
                // Indexes 5 to 13 map to glyphs 0 to 8. Example: index 7 gives glyphs[2], "›".
                // Each glyph is centered on x by subtracting half its width.
                Gfx.text(c, Gfx.Face.BOLD, glyphs[separator.index - 5],
                        x - Gfx.width(Gfx.Face.BOLD, glyphs[separator.index - 5], size) / 2, cy, color, size);
            }
        }
    }

    /**
     * 24-hour hours and minutes, e.g. 21:05.
     */
    private static final java.time.format.DateTimeFormatter CLOCK = java.time.format.DateTimeFormatter.ofPattern("HH:mm");
}
