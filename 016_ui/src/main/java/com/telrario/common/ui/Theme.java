/*
 * Shared palette and layout sizes for the UI: colours are packed ARGB ints, with the top byte as
 * alpha, and sizes are in GUI pixels.
 */
package com.telrario.common.ui;

public final class Theme {
    private Theme() {}


    /**
     * Text colours, from brightest to faintest. All are fully opaque, so Text.shadow picks a
     * shadow for them by RGB alone.
     */
    public static final int TEXT_BRIGHT = 0xFFFFFFFF;
    public static final int TEXT = 0xFFE6E8EA;
    public static final int TEXT_HEAD = 0xFFCBD0D6;
    public static final int TEXT_DIM = 0xFF8A9199;
    public static final int TEXT_FAINT = 0xFF6E767E;

    public static final int ACCENT = 0xFF5B8CC7;

    public static final int GOOD   = 0xFF7FD17F;
    public static final int WARN   = 0xFFE6C07F;
    public static final int BAD    = 0xFFFF8080;
    public static final int INFO   = 0xFF7FB2E0;
    public static final int STORED = 0xFFC7A46E;
    public static final int EXTRA  = 0xFFC79BE6;

    /**
     * Translucent backgrounds. The alpha byte sets how much shows through, so 0x66 is 102/255,
     * about 40% cover.
     */
    public static final int PANEL         = 0x66000000;
    public static final int MODAL         = 0xEE151517;
    public static final int INSET         = 0x33FFFFFF;
    public static final int SCRIM         = 0xB0000000;
    public static final int PANEL_OVER_WORLD = 0xC0000000;
    public static final int LABEL_BACKING = 0xAA000000;

    /**
     * Low-alpha white or black lines meant to sit over dark or light surfaces.
     */
    public static final int BORDER               = 0x33FFFFFF;
    public static final int BORDER_ON_LIGHT = 0x33000000;
    public static final int HAIRLINE     = 0x22FFFFFF;
    public static final int ROW_HOVER        = 0x33FFFFFF;
    public static final int ROW_SEL          = 0x804A7DBF;

    public static final int FRAME_DARK  = 0xFF202327;
    public static final int FRAME_LIGHT = 0xFF565C66;

    /**
     * Button fills and bevel edges, each with a brighter _HOT form for hover. ON marks a toggled
     * state and ARMED a reddish state.
     */
    public static final int BTN_FILL        = 0xFF3A4048;
    public static final int BTN_FILL_HOT    = 0xFF4E5661;
    public static final int BTN_EDGE_HI     = 0xFF565C66;
    public static final int BTN_EDGE_HI_HOT = 0xFF767E8A;
    public static final int BTN_EDGE_LO     = 0xFF202327;
    public static final int BTN_ON          = 0xFF3D5E85;
    public static final int BTN_ON_HOT      = 0xFF4E76A3;
    public static final int BTN_ARMED       = 0xFF7A3B3B;
    public static final int BTN_ARMED_HOT   = 0xFF9A4A4A;

    /**
     * Scrollbar colours for the dark and light looks. They equal the values Scrollbar.render fills
     * with.
     */
    public static final int BAR_TRACK    = 0x22FFFFFF;
    public static final int BAR_THUMB    = 0x66FFFFFF;
    public static final int BAR_THUMB_HOT = 0xCCFFFFFF;
    public static final int BAR_TRACK_LIGHT    = 0x24000000;
    public static final int BAR_THUMB_LIGHT    = 0xFF7E7E7E;
    public static final int BAR_THUMB_HOT_LIGHT = 0xFF4A4A4A;

    public static final int FOLDER       = 0xFFE6B84A;
    public static final int FOLDER_TAB   = 0xFFF2CE6E;
    public static final int FOLDER_EDGE  = 0xFF8A6B22;

    public static final int STAR     = 0xFFF5C518;
    public static final int EYE_PUPIL   = 0xFF202024;
    public static final int EYE_SHUT    = 0xFF727A82;

    /**
     * HUD panel colours. The two edge colours are half transparent (alpha 0x50).
     */
    public static final int HUD_BG          = 0xF0100010;
    public static final int HUD_EDGE_TOP    = 0x505000FF;
    public static final int HUD_EDGE_BOTTOM = 0x5028007F;
    public static final int HUD_TEXT    = 0xFFFFFFFF;
    public static final int HUD_DIM     = 0xFFA0A0A0;
    public static final int HUD_FAINT   = 0xFF707070;
    public static final int HUD_KEY     = 0xFFFFF6C8;

    /**
     * Spacing and size constants in GUI pixels. BAR_W matches the 3 px thin scrollbar, and
     * BAR_MIN_THUMB is the smallest thumb Scrollbar draws.
     */
    public static final int TIGHT_GAP = 2;
    public static final int GAP = 4;
    public static final int TEXT_INSET = 6;
    public static final int SECTION_GAP = 8;
    public static final int PAD = 12;
    public static final int COL_GAP = 16;
    public static final int ROW_PITCH = 24;
    public static final int CONTENT_W = 380;
    public static final int WIDE_W = 420;
    public static final int EDGE = 10;
    public static final int TITLE_Y = 20;
    public static final int TOOLBAR_Y = 34;
    public static final int FOOTER_OFFSET = 28;
    public static final int CONTROL_H = 20;
    public static final int COMPACT_H = 18;
    public static final int BUTTON_MIN_W = 60;
    public static final int DONE_W = 90;
    public static final int ICON_BUTTON = 20;
    public static final int ICON = 16;
    public static final int PLATE = 18;
    public static final int ROW_H = 18;
    public static final int ITEM_ROW_H = 22;
    public static final int COL_HEAD_H = 14;
    public static final int BAR_W = 3;
    public static final int BAR_MIN_THUMB = 12;
    public static final int DIALOG_W = 300;
    public static final int MODAL_W = 360;
    public static final int HUD_PAD = 5;
    public static final int HUD_ROW = 11;
    public static final int HUD_EDGE = 4;
    public static final int LINE_GAP = 1;

    // drops the alpha channel
    public static int rgb(int argb) {
        // For example, ACCENT 0xFF5B8CC7 becomes 0x5B8CC7.
        return argb & 0xFFFFFF;
    }
}
