package com.telrario.common.ui.settings;

enum SettingKind {
    CAPTION, NOTE, TEXT, TOGGLE, CHOICE, SLIDER, COLOR, ITEMS, STRINGS, ACTION, TABLE, PREVIEW, PRESET, NUMBER;

    /** Rows of these kinds take the full width. */
    boolean wide() {
        return this == STRINGS || this == TABLE;
    }

    /** A block of prose. */
    boolean text() {
        return this == NOTE || this == TEXT;
    }

    /** Everything except captions, prose and previews. */
    boolean grouped() {
        // A kind added later counts as grouped unless it is excluded here.
        return this != CAPTION && this != NOTE && this != TEXT && this != PREVIEW;
    }
}
