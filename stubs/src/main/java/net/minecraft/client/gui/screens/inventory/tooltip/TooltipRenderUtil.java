// Stand-in for the game's tooltip frame drawer (a fill; nothing is rasterized).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class TooltipRenderUtil {
    private TooltipRenderUtil() {}

    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int w, int h, Identifier style) {
        graphics.fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
    }
}
