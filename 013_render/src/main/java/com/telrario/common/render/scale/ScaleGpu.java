package com.telrario.common.render.scale;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.GameRenderer;

/**
 * GPU half of the world scaler, one implementation per MC version.
 */
public interface ScaleGpu {
    /**
     * Implementations may ignore gameRenderer.
     */
    RenderTarget mainTarget(GameRenderer gameRenderer);

    int maxTextureSize();

    /**
     * Fresh target for the world to draw on, possibly with the formats of 'like'; null if it cannot be made.
     */
    RenderTarget createTarget(String label, int width, int height, RenderTarget like);

    /**
     * Clears color to transparent and resets depth.
     */
    void clear(RenderTarget target);

    /**
     * Swaps the textures, views and sizes of a and b. Both must be castable to the backend's
     * texture accessor.
     */
    void swapTextures(RenderTarget a, RenderTarget b);

    /**
     * Stretches from's color over to's; the caller says whether or not this should be done with a linear filter.
     */
    void blit(RenderTarget from, RenderTarget to, boolean linear);

    /**
     * Resizes the level renderer's targets, and on some versions the HUD 3D target too.
     */
    void resizeWorldTargets(GameRenderer gameRenderer, int width, int height);
}
