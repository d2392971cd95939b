/*
 * Mirrors GuiSprites262 method for method, with the same parameter lists and the same argument
 * order, but uses the GUI_TEXTURED_2 and CROSSHAIR_2 pipeline constants. Because both classes
 * share one set of shapes, the method types declared in GuiSprites fit either class.
 */
package com.telrario.common.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Same method shapes as {@link GuiSprites262}, using the {@code _2} pipeline constants.
 */
public final class GuiSprites263 {
    private GuiSprites263() { }

    /**
     * A signature change here must also be made in GuiSprites262 and in the matching MethodType in
     * GuiSprites, because invokeExact needs them to agree exactly.
     */
    public static void blit(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h) {
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED_2, s, x, y, w, h);
    }

    public static void blitTinted(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h, int colour) {
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED_2, s, x, y, w, h, colour);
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
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED_2, s, tw, th, u, v, x, y, w, h);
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
        // texture passes x, y, u, v, w, h, tw, th to blit unchanged.
        ctx.blit(RenderPipelines.GUI_TEXTURED_2, t, x, y, u, v, w, h, tw, th);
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
        // As in GuiSprites262, w, h and u, v swap places on the way to blit, which expects source
        // u, v before the drawn size.
        ctx.blit(RenderPipelines.GUI_TEXTURED_2, t, x, y, u, v, w, h, sw, sh, tw, th);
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
        ctx.blitSprite(RenderPipelines.GUI_TEXTURED_2, s, tw, th, u, v, x, y, w, h, colour);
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
        ctx.blit(RenderPipelines.GUI_TEXTURED_2, t, x, y, u, v, w, h, tw, th, colour);
    }

    public static void crosshair(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h) {
        // CROSSHAIR_2 replaces CROSSHAIR here, and every other method in this class uses
        // GUI_TEXTURED_2.
        ctx.blitSprite(RenderPipelines.CROSSHAIR_2, s, x, y, w, h);
    }
}
