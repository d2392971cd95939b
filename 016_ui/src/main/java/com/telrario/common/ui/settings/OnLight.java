package com.telrario.common.ui.settings;

import com.telrario.common.ui.Contrast;

/**
 * Colours for text and panels drawn on the light backgrounds.
 */
final class OnLight {

    /**
     * Fixed, fully opaque colours. Each has to reach MIN against every entry in BACKGROUNDS.
     */
    static final int GOOD = 0xFF1B4E1E;
    static final int WARN = 0xFF5C3C00;
    static final int BAD = 0xFF861A14;
    static final int INFO = 0xFF15447A;
    static final int STORED = 0xFF004A40;
    static final int VALUE_PANEL = 0xFF244474;

    private OnLight() {}

    /** The light panels these colours have to read on. */
    static final int[] BACKGROUNDS = {0xFFD0D0D0, 0xFFC2C2C2, 0xFFB4B4B4, 0xFFC6C6C6, 0xFFB6B6B6};

    /** The contrast ratio a value has to reach against every background. */
    static final double MIN = 4.5;

    /** The accent darkened until it reads on all the light backgrounds. */
    static int value(int accent) {
        return Contrast.darkenTo(accent, MIN, BACKGROUNDS);
    }
}
