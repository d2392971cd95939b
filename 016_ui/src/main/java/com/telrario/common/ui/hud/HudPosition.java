package com.telrario.common.ui.hud;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The six anchors every card gravitates to - where it sits when nothing holds it elsewhere.
 * {@code CUSTOM} marks a card that was dragged off its anchor, it rides free of the flow,
 * it is not a seventh place to gather.
 */
public enum HudPosition {
    TOP_LEFT(HudCorner.TOP_LEFT),
    TOP_RIGHT(HudCorner.TOP_RIGHT),
    BOTTOM_LEFT(HudCorner.BOTTOM_LEFT),
    BOTTOM_RIGHT(HudCorner.BOTTOM_RIGHT),
    /** Centred on the top screen edge. */
    TOP_CENTER(HudCorner.TOP_CENTER),
    /** Centred on the bottom screen edge. */
    BOTTOM_CENTER(HudCorner.BOTTOM_CENTER),
    CUSTOM(null);

    /** The flow this anchor sorts along, {@code null} for {@link #CUSTOM}. */
    public final HudCorner corner;

    HudPosition(HudCorner corner) {
        this.corner = corner;
    }

    /**
     * Relies on every HudCorner constant having a HudPosition of the same name. A corner with no
     * match makes valueOf throw IllegalArgumentException, and a null corner throws
     * NullPointerException.
     */
    static HudPosition of(HudCorner corner) {
        return HudPosition.valueOf(corner.name());
    }

    /** The anchor's name, in the player's language. */
    public Component label() {
        // Locale.ROOT keeps the key locale-independent, so TOP_LEFT always becomes
        // "telrario_common.hud.position.top_left".
        return Component.translatable("telrario_common.hud.position." + name().toLowerCase(Locale.ROOT));
    }
}
