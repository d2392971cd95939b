// Stand-in for the game's toast: a pop-up in the screen's corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();

    enum Visibility { SHOW, HIDE }

    default Object getToken() { return NO_TOKEN; }

    default int width() { return 160; }

    default int height() { return 32; }

    /** Left edge when this much of the toast has slid in from the right. */
    default float xPos(int guiWidth, float visiblePortion) { return guiWidth - width() * visiblePortion; }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long visibleTime);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleTime);
}
