package com.telrario.common.ui.settings;

import com.telrario.common.ui.vanilla.Vanilla;

/**
 * Which ink a setting row uses, by look: the {@link House} palette in the house look, the
 * vanilla panel inks otherwise.
 */
final class Ink {

    /** The panel ink for hints and other quiet text. */
    static final int PANEL_HINT = 0xFF707070;
    /** The panel ink for a label that is off. */
    static final int PANEL_OFF = 0xFF8E8E8E;
    /** The divider under a section caption. */
    static final int PANEL_RULE = 0x30000000;
    /** The panel ink for advisories. */
    static final int PANEL_NOTE = 0xFF5C3C00;
    /** The panel ink for body text. */
    static final int PANEL_TEXT = 0xFF505050;

    private Ink() {
    }

    /** The caption shadow the look paints behind settings row text. */
    static boolean shadow(boolean house) {
        return house ? House.SHADOW : Vanilla.darkPanel();
    }

    /** A row label, dimmed while it is off. */
    static int label(boolean house, boolean on) {
        // In the house look, TEXT while on and TEXT_OFF while off; otherwise a panel ink passed
        // through Vanilla.onPanel.
        return house ? on ? House.TEXT : House.TEXT_OFF : Vanilla.onPanel(on ? 0xFF404040 : PANEL_OFF);
    }

    /** A row's own value and name: full contrast, the row ink. */
    static int text(boolean house) {
        return house ? House.TEXT : Vanilla.textOnPanel();
    }

    /** A row's quiet voice: readouts and hints. */
    static int dim(boolean house) {
        return house ? House.TEXT_DIM : Vanilla.onPanel(PANEL_HINT);
    }

    /** Cards and row captions: strong against the raised faces. */
    static int strong(boolean house) {
        return house ? House.TEXT_STRONG : Vanilla.textOnPanel();
    }

    /** Body labels and readouts. */
    static int body(boolean house) {
        return house ? House.TEXT : Vanilla.onPanel(PANEL_TEXT);
    }

    /** Advisories and quiet warnings. */
    static int warn(boolean house) {
        return house ? House.WARN : Vanilla.onPanel(PANEL_NOTE);
    }

    /**
     * The ink for a value: a fixed panel ink outside the house look, otherwise the accent,
     * darkened while lit and lightened while dark.
     */
    static int value(boolean house) {
        if (!house) {
            return Vanilla.onPanel(0xFF244474);
        }
        // Dark example: a channel of 200 moves 45% toward white, to 224.75, rounded to 225. While
        // lit the accent is darkened 30% before OnLight.value takes it.
        return Look.light() ? OnLight.value(House.shade(House.accent(), -0.30F)) : House.shade(House.accent(), 0.45F);
    }

    /** The divider under a section caption. */
    static int rule(boolean house) {
        return house ? House.RULE : panelRule();
    }

    /** The rule ink in the panel voice: translucent white on a dark panel, translucent black otherwise. */
    static int panelRule() {
        // Both rule inks use alpha 0x30, so the divider blends with whatever panel lies under it.
        return Vanilla.darkPanel() ? 0x30FFFFFF : PANEL_RULE;
    }
}
