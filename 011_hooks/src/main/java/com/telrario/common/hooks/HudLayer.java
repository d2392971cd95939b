package com.telrario.common.hooks;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One HUD layer, drawn each frame. */
@FunctionalInterface
public interface HudLayer {
    void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
}
