/*
 * Defines an immutable GUI colour scheme: the constructor reads nineteen ARGB ints from one array
 * in a fixed order into named fields. ALL holds seven built-in schemes, two of them flagged as
 * glass. names() lists them in ALL order, so a list position maps straight to the ALL index that
 * current() resolves from GuiSettings.theme. Widgets read the public colour fields directly each
 * frame.
 */
package com.velratro.gui;

import com.velratro.config.GuiSettings;

/** A complete GUI color scheme. {@link #ALL} is the built-in set. */
public final class Theme {
    /**
     * Display label; names() collects these in ALL order.
     */
    public final String name;
    /** Whether this is a translucent glass theme. */
    public final boolean glass;
    /**
     * Colours are ARGB ints with alpha in the top byte, for example 0xF4 on main gives a slightly
     * see-through surface.
     */
    public final int window, panel, main, control, selected, border, borderHi;
    /**
     * muted is used for hint text of empty fields; valueBg, valueBorder and valueHover follow text
     * and muted in the array order.
     */
    public final int text, muted, valueBg, valueBorder, valueHover;
    /**
     * dim and glow follow toggleOn; accent is the last of the nineteen entries.
     */
    public final int track, knobOff, knobOn, toggleOn, glow, dim, accent;

    /** Colours for one theme, in the order listed above {@link #ALL}. */
    private Theme(String name, boolean glass, int[] c) {
        // i advances once per field, so the array order must match the field order exactly. Fewer
        // than nineteen entries throw ArrayIndexOutOfBoundsException, and extra entries are
        // ignored.
        this.name = name; this.glass = glass; int i = 0;
        window = c[i++]; panel = c[i++]; main = c[i++];
        control = c[i++]; selected = c[i++]; border = c[i++]; borderHi = c[i++];
        text = c[i++]; muted = c[i++]; valueBg = c[i++]; valueBorder = c[i++]; valueHover = c[i++];
        track = c[i++]; knobOff = c[i++]; knobOn = c[i++]; toggleOn = c[i++]; glow = c[i++]; dim = c[i++]; accent = c[i++];
    }

    // Order: window, panel, main, control, selected, border, borderHi, text, muted, valueBg,
    // valueBorder, valueHover, track, knobOff, knobOn, toggleOn, glow, dim, accent.
    public static final Theme[] ALL = {
        new Theme("Тёмная", false, new int[]{
            0xFF2E2E2E, 0xFF111111, 0xF4090909, 0xFF171717, 0xFF242424, 0xFF2E2E2E, 0x94D4D4D4, 0xFFF5F5F5,
            0xFFA3A3A3, 0xFF171717, 0xFF2E2E2E, 0xFF242424, 0xFF2E2E2E, 0xFFA3A3A3, 0xFF111111, 0xFFF5F5F5,
            0xFFFFFFFF, 0x88000000, 0xFFF5F5F5 }),
        new Theme("Белая", false, new int[]{
            0xFFD5D5D5, 0xFFFFFFFF, 0xF2F4F4F4, 0xFFF0F0F0, 0xFFE7E7E7, 0xFFD5D5D5, 0xFF595959, 0xFF171717,
            0xFF666666, 0xFFE7E7E7, 0xFFCFCFCF, 0xFFDADADA, 0xFFD5D5D5, 0xFF8C8C8C, 0xFFFFFFFF, 0xFF171717,
            0xFF000000, 0x55000000, 0xFF171717 }),
        new Theme("Синяя", false, new int[]{
            0xFF1F2D4A, 0xFF0B1220, 0xF40A0F1C, 0xFF111A2E, 0xFF1A2845, 0xFF1F2D4A, 0xFF5B8CFF, 0xFFEAF0FF,
            0xFF8FA3C7, 0xFF1A2845, 0xFF27385C, 0xFF223256, 0xFF1F2D4A, 0xFF8FA3C7, 0xFFFFFFFF, 0xFF5B8CFF,
            0xFF5B8CFF, 0x88000000, 0xFF5B8CFF }),
        new Theme("Фиолетовая", false, new int[]{
            0xFF2E2350, 0xFF120D1F, 0xF40E0A18, 0xFF1A1330, 0xFF2A1F4A, 0xFF2E2350, 0xFFA17CFF, 0xFFF0EAFF,
            0xFFA99BCF, 0xFF2A1F4A, 0xFF3A2D66, 0xFF33265A, 0xFF2E2350, 0xFFA99BCF, 0xFFFFFFFF, 0xFFA17CFF,
            0xFFA17CFF, 0x88000000, 0xFFA17CFF }),
        new Theme("Зелёная", false, new int[]{
            0xFF1F3A2D, 0xFF0A1410, 0xF4070E0B, 0xFF0F1C16, 0xFF182D23, 0xFF1F3A2D, 0xFF5CD68A, 0xFFE9FFF1,
            0xFF8FBFA2, 0xFF182D23, 0xFF264A39, 0xFF1F3A2D, 0xFF1F3A2D, 0xFF8FBFA2, 0xFF07110C, 0xFF5CD68A,
            0xFF5CD68A, 0x88000000, 0xFF5CD68A }),
        new Theme("Жидкое тёмное стекло", true, new int[]{
            0x21FFFFFF, 0x8C1E1E22, 0x8C0B0B0D, 0x12FFFFFF, 0x24FFFFFF,
            0x21FFFFFF, 0x99FFFFFF, 0xFFF5F5F5, 0xFFA3A3A3,
            0x2EFFFFFF, 0x40FFFFFF, 0x4AFFFFFF,
            0x33FFFFFF, 0xFFDDE2EA, 0xFF11151B, 0xFFFFFFFF,
            0xFFFFFFFF, 0x55000000, 0xFFFFFFFF }),
        new Theme("Белое стекло", true, new int[]{
            0xB3FFFFFF, 0x80FFFFFF, 0x66FFFFFF, 0x66FFFFFF, 0x99FFFFFF,
            0x99FFFFFF, 0xFF3A4150, 0xFF12161D, 0xFF3F4755,
            0x80FFFFFF, 0xB3FFFFFF, 0xAAFFFFFF,
            0x33000000, 0xFF5A6472, 0xFFFFFFFF, 0xFF12161D,
            0xFF7C8AA5, 0x33000000, 0xFF12161D }),
    };

    /**
     * Position i of the result matches ALL[i], so a selection index from this list can be stored
     * directly as the theme index.
     */
    public static String[] names() {
        String[] n = new String[ALL.length]; for (int i = 0; i < n.length; i++) n[i] = ALL[i].name; return n;
    }

    public static Theme current() {
        // Out-of-range indexes are clamped rather than thrown: -1 picks ALL[0], and 12 picks the
        // last of the seven, ALL[6].
        return ALL[Math.max(0, Math.min(ALL.length - 1, GuiSettings.theme.index))];
    }
}
