package com.telrario.common.ui;

import com.telrario.common.compat.DebugOverlayOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws vanilla's debug overlay underneath a screen's content rather than over it.
 */
final class DebugUnderScreens {

    private DebugUnderScreens() {}

    /**
     * For the current screen only, and only when there is a debug overlay: extracts
     * the overlay between {@code DebugOverlayOrder.beginUnder()} and
     * {@code endUnder()}, then starts a new stratum so that what the screen draws
     * next lands over it.
     */
    static void draw(final GfxScreen screen, final GuiGraphicsExtractor graphics) {
        final Minecraft mc = Minecraft.getInstance();
        // Both checks run before beginUnder, so an early return leaves the overlay order
        // untouched.
        if (Screens.current() != screen || mc.getDebugOverlay() == null) return;

        DebugOverlayOrder.beginUnder();
        // The finally pairs endUnder with beginUnder even when extraction throws, so later drawing
        // never stays in the under mode.
        try {
            mc.getDebugOverlay().extractRenderState(graphics);
        } finally {
            DebugOverlayOrder.endUnder();
        }
        // Everything the screen draws after this goes over the overlay.
        graphics.nextStratum();
    }
}
