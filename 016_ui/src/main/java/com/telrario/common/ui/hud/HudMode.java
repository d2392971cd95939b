package com.telrario.common.ui.hud;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** How a HUD panel shows: chosen by its size and how busy it is, always full, always compact, or not at all. */
public enum HudMode {
    AUTO,
    FULL,
    COMPACT,
    HIDDEN;

    public Component label() {
        return Component.translatable("telrario_common.hud.mode." + name().toLowerCase(Locale.ROOT));
    }
}
