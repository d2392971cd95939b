package com.brivezo.client.render;

import com.brivezo.schematic.model.Schematic;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Picture-in-picture render state of the menu's 3D preview: the widget corners (x0, y0, x1, y1),
 * the clip rectangle (sx0, sy0, sx1, sy1), the schematic and the camera.
 */
public record SchematicPipState(int x0, int y0, int x1, int y1, int sx0, int sy0, int sx1, int sy1,
        Schematic schematic, float yaw, float pitch, float zoom, float panX, float panY)
        implements PictureInPictureRenderState {

    @Override
    public float scale() {
        return 1f;
    }

    /** The widget corners as x, y, width and height. */
    @Override
    public ScreenRectangle bounds() {
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }

    /** The clip corners as x, y, width and height. */
    @Override
    public ScreenRectangle scissorArea() {
        return new ScreenRectangle(sx0, sy0, sx1 - sx0, sy1 - sy0);
    }
}
