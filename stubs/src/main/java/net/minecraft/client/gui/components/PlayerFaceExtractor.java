// Stand-in for the game's player-face drawer (counted as an image; nothing is rasterized).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor g, Identifier skin, int x, int y, int size, boolean hat,
                                          boolean upsideDown, int color) {
        g.blits++;
    }
}
