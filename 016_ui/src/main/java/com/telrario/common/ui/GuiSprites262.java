/*
 * Holds static methods whose parameter lists match the method types GuiSprites looks up. Each one
 * forwards to GuiGraphicsExtractor.blitSprite or blit with the GUI_TEXTURED render pipeline,
 * except crosshair, which uses CROSSHAIR.
 */
package com.telrario.common.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * GUI sprite blits using the {@code GUI_TEXTURED} and {@code CROSSHAIR} pipelines.
 */
public final class GuiSprites262 {
    private GuiSprites262() { }

    /**
     * Sprite methods go to blitSprite, while the texture methods go to blit with an explicit
     * texture size.
     */
    public static void blit(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h) {
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED, s, x, y, w, h);
    }

    public static void blitTinted(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h, int colour) {
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED, s, x, y, w, h, colour);
    }

    public static void blitRegion(
        GuiGraphicsExtractor ctx,
        Identifier s,
        int tw,
        int th,
        int u,
        int v,
        int x,
        int y,
        int w,
        int h
    ) {
        // Arguments pass straight through in the order they arrive.
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED, s, tw, th, u, v, x, y, w, h);
    }

    public static void texture(
        GuiGraphicsExtractor ctx,
        Identifier t,
        int x,
        int y,
        int u,
        int v,
        int w,
        int h,
        int tw,
        int th
    ) {
        ctx.blit(RenderPipelines.GUI_TEXTURED, t, x, y, u, v, w, h, tw, th);
    }

    public static void textureScaled(
        GuiGraphicsExtractor ctx,
        Identifier t,
        int x,
        int y,
        int w,
        int h,
        int u,
        int v,
        int sw,
        int sh,
        int tw,
        int th
    ) {
        // The order changes here: this method receives w, h before u, v, but blit takes u, v
        // first, so x=0, y=0, w=16, h=16, u=32, v=0 reaches blit as 0, 0, 32, 0, 16, 16.
        ctx.blit(RenderPipelines.GUI_TEXTURED, t, x, y, u, v, w, h, sw, sh, tw, th);
    }

    public static void blitRegionTinted(
        GuiGraphicsExtractor ctx,
        Identifier s,
        int tw,
        int th,
        int u,
        int v,
        int x,
        int y,
        int w,
        int h,
        int colour
    ) {
        // This class makes no Fade adjustment of its own; colour is forwarded exactly as received.
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED, s, tw, th, u, v, x, y, w, h, colour);
    }

    public static void textureTinted(
        GuiGraphicsExtractor ctx,
        Identifier t,
        int x,
        int y,
        int u,
        int v,
        int w,
        int h,
        int tw,
        int th,
        int colour
    ) {
        ctx.blit(RenderPipelines.GUI_TEXTURED, t, x, y, u, v, w, h, tw, th, colour);
    }

    public static void crosshair(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h) {
        // The only method here that uses the CROSSHAIR pipeline instead of GUI_TEXTURED.
        ctx.blitSprite(RenderPipelines.CROSSHAIR, s, x, y, w, h);
    }
}
