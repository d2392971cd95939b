// Stand-in for the game's picture-in-picture render state: a GUI rectangle drawn by its registered renderer.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    ScreenRectangle bounds();

    ScreenRectangle scissorArea();
}
