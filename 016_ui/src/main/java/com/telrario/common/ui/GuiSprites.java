/*
 * Routes every GUI draw call through method handles that are looked up once, when the class
 * initializes, by name and exact signature against BASE. Callers pass the Gfx abstraction, and
 * each method unwraps it to the raw GuiGraphicsExtractor with ExtractorGfx.unwrap before invoking
 * its handle. When Fade.on() is true, blit, blitRegion and texture reroute to their tinted twin
 * with a white colour, so Fade.apply in the tinted path also covers untinted draws. Handle
 * failures are caught and logged through warn, so they never escape a draw call.
 */
package com.telrario.common.ui;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.Versioned;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Version-safe facade over GUI sprite and texture blits. Each call is dispatched through a method
 * handle to the version-specific implementation resolved by {@link Versioned#staticMethod}; a
 * missing implementation makes the call a no-op.
 */
public final class GuiSprites {
    /**
     * Class name passed to Versioned.staticMethod together with each method name and type; how it
     * maps to an implementation is decided inside Versioned.
     */
    private static final String BASE = "com.telrario.common.ui.GuiSprites";

    /**
     * Every int is positional, so the order here must match both the implementation's parameters
     * and the arguments in the matching invokeExact call below.
     */
    private static final MethodHandle BLIT = Versioned.staticMethod(BASE, "blit",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class));

    /**
     * Extractor and sprite, then texW, texH, u, v, x, y, w, h, which is the argument order
     * blitRegion uses.
     */
    private static final MethodHandle BLIT_REGION = Versioned.staticMethod(BASE, "blitRegion",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class));

    private static final MethodHandle BLIT_TINTED = Versioned.staticMethod(BASE, "blitTinted",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class, int.class));

    private static final MethodHandle TEXTURE = Versioned.staticMethod(BASE, "texture",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class));

    private static final MethodHandle TEXTURE_SCALED = Versioned.staticMethod(BASE, "textureScaled",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class, int.class, int.class, int.class,
            int.class, int.class, int.class));

    /**
     * blitRegion's parameter list with one extra trailing int for the colour.
     */
    private static final MethodHandle BLIT_REGION_TINTED = Versioned.staticMethod(BASE, "blitRegionTinted",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class, int.class, int.class, int.class,
            int.class, int.class));

    private static final MethodHandle TEXTURE_TINTED = Versioned.staticMethod(BASE, "textureTinted",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class, int.class, int.class, int.class,
            int.class, int.class));

    /**
     * Same shape as BLIT, but a separate handle so the crosshair draw can resolve to its own
     * implementation method.
     */
    private static final MethodHandle CROSSHAIR = Versioned.staticMethod(BASE, "crosshair",
        MethodType.methodType(void.class, GuiGraphicsExtractor.class, Identifier.class,
            int.class, int.class, int.class, int.class));

    private GuiSprites() { }

    /**
     * Draws a sprite at x, y with size w by h through BLIT, or through blitTinted when Fade is on.
     */
    public static void blit(Gfx ctx, Identifier sprite, int x, int y, int w, int h) {
        if (Fade.on()) {
            // White is the neutral tint, so the only visible change comes from what Fade.apply
            // does to this colour.
            blitTinted(ctx, sprite, x, y, w, h, 0xFFFFFFFF);
            return;
        }

        // A null handle means no implementation was resolved; the draw is skipped without logging.
        if (BLIT == null) {
            return;
        }

        try {
            // invokeExact needs the call site's static types to equal the handle type exactly,
            // which is why unwrap's result is cast to GuiGraphicsExtractor; without the cast the
            // call fails at runtime with a WrongMethodTypeException.
            BLIT.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), sprite, x, y, w, h);
        } catch (final Throwable t) {
            // Catching Throwable covers a type mismatch as well as any error raised inside the
            // implementation, so a failing draw is logged on every call instead of escaping to the
            // caller.
            warn("blit", t);
        }
    }

    public static void blitTinted(Gfx ctx, Identifier sprite, int x, int y, int w, int h, int colour) {
        // Fade.apply runs before the null check, on every call, whether or not a handle exists.
        colour = Fade.apply(colour);
        if (BLIT_TINTED == null) {
            return;
        }

        try {
            BLIT_TINTED.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), sprite, x, y, w, h, (int) colour);
        } catch (final Throwable t) {
            warn("blitTinted", t);
        }
    }

    /**
     * Texture size comes first, then source u, v, then destination x, y, w, h; texture below uses
     * a different order, and because all are ints a swapped argument still compiles and draws the
     * wrong region.
     */
    public static void blitRegion(
        Gfx ctx,
        Identifier sprite,
        int texW,
        int texH,
        int u,
        int v,
        int x,
        int y,
        int w,
        int h
    ) {
        if (Fade.on()) {
            blitRegionTinted(ctx, sprite, texW, texH, u, v, x, y, w, h, 0xFFFFFFFF);
            return;
        }

        if (BLIT_REGION == null) {
            return;
        }

        try {
            BLIT_REGION.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), sprite, texW, texH, u, v, x, y, w, h);
        } catch (final Throwable t) {
            warn("blitRegion", t);
        }
    }

    /**
     * Destination x, y come first here, then u, v, the size w, h and finally the texture size
     * texW, texH.
     */
    public static void texture(
        Gfx ctx,
        Identifier texture,
        int x,
        int y,
        int u,
        int v,
        int w,
        int h,
        int texW,
        int texH
    ) {
        if (Fade.on()) {
            textureTinted(ctx, texture, x, y, u, v, w, h, texW, texH, 0xFFFFFFFF);
            return;
        }

        if (TEXTURE == null) {
            return;
        }

        try {
            TEXTURE.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), texture, x, y, u, v, w, h, texW, texH);
        } catch (final Throwable t) {
            warn("texture", t);
        }
    }

    /**
     * Takes destination x, y, w, h, then source u, v with a separate source size srcW, srcH, then
     * the texture size.
     */
    public static void textureScaled(
        Gfx ctx,
        Identifier texture,
        int x,
        int y,
        int w,
        int h,
        int u,
        int v,
        int srcW,
        int srcH,
        int texW,
        int texH
    ) {
        // No Fade branch and no Fade.apply here, so this draw is not redirected to a tinted call
        // when Fade is on.
        if (TEXTURE_SCALED == null) {
            return;
        }

        try {
            TEXTURE_SCALED.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), texture, x, y, w, h, u, v, srcW, srcH, texW, texH);
        } catch (final Throwable t) {
            warn("textureScaled", t);
        }
    }

    public static void blitRegionTinted(
        Gfx ctx,
        Identifier sprite,
        int texW,
        int texH,
        int u,
        int v,
        int x,
        int y,
        int w,
        int h,
        int colour
    ) {
        // Same adjustment as blitTinted, and it also applies to the white colour that blitRegion
        // supplies when Fade is on.
        colour = Fade.apply(colour);
        if (BLIT_REGION_TINTED == null) {
            return;
        }

        try {
            BLIT_REGION_TINTED.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), sprite, texW, texH, u, v, x, y, w, h, (int) colour);
        } catch (final Throwable t) {
            warn("blitRegionTinted", t);
        }
    }

    public static void textureTinted(
        Gfx ctx,
        Identifier texture,
        int x,
        int y,
        int u,
        int v,
        int w,
        int h,
        int texW,
        int texH,
        int colour
    ) {
        // textureTinted is also the target of texture's Fade branch, so the colour here may be the
        // white passed from there.
        colour = Fade.apply(colour);
        if (TEXTURE_TINTED == null) {
            return;
        }

        try {
            TEXTURE_TINTED.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), texture, x, y, u, v, w, h, texW, texH, (int) colour);
        } catch (final Throwable t) {
            warn("textureTinted", t);
        }
    }

    /**
     * Draws a sprite with the crosshair render pipeline.
     */
    public static void crosshair(Gfx ctx, Identifier sprite, int x, int y, int w, int h) {
        // crosshair has no Fade branch, so it goes straight to its handle whether or not Fade is
        // on.
        if (CROSSHAIR == null) {
            return;
        }

        try {
            CROSSHAIR.invokeExact((GuiGraphicsExtractor) ExtractorGfx.unwrap(ctx), sprite, x, y, w, h);
        } catch (final Throwable t) {
            warn("crosshair", t);
        }
    }

    /**
     * All handle failures funnel here with the public method's name, so the log line shows which
     * draw failed.
     */
    private static void warn(String method, Throwable t) {
        TelraRioCommon.LOGGER.warn("GUI sprite {} failed", method, t);
    }

    // ---- deprecated GuiGraphicsExtractor overloads ----

    @Deprecated
    public static void blit(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h) { blit(ExtractorGfx.of(ctx), s, x, y, w, h); }

    /**
     * Each deprecated overload wraps the raw extractor with ExtractorGfx.of and calls the Gfx
     * version, so Fade, the null checks and the logging apply to old callers too.
     */
    @Deprecated
    public static void blitTinted(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h, int c) { blitTinted(ExtractorGfx.of(ctx), s, x, y, w, h, c); }

    @Deprecated
    public static void blitRegion(GuiGraphicsExtractor ctx, Identifier s, int tw, int th, int u, int v, int x, int y, int w, int h) { blitRegion(ExtractorGfx.of(ctx), s, tw, th, u, v, x, y, w, h); }

    @Deprecated
    public static void texture(GuiGraphicsExtractor ctx, Identifier t, int x, int y, int u, int v, int w, int h, int tw, int th) { texture(ExtractorGfx.of(ctx), t, x, y, u, v, w, h, tw, th); }

    @Deprecated
    public static void textureScaled(GuiGraphicsExtractor ctx, Identifier t, int x, int y, int w, int h, int u, int v, int sw, int sh, int tw, int th) { textureScaled(ExtractorGfx.of(ctx), t, x, y, w, h, u, v, sw, sh, tw, th); }

    @Deprecated
    public static void blitRegionTinted(GuiGraphicsExtractor ctx, Identifier s, int tw, int th, int u, int v, int x, int y, int w, int h, int c) { blitRegionTinted(ExtractorGfx.of(ctx), s, tw, th, u, v, x, y, w, h, c); }

    @Deprecated
    public static void textureTinted(GuiGraphicsExtractor ctx, Identifier t, int x, int y, int u, int v, int w, int h, int tw, int th, int c) { textureTinted(ExtractorGfx.of(ctx), t, x, y, u, v, w, h, tw, th, c); }

    @Deprecated
    public static void crosshair(GuiGraphicsExtractor ctx, Identifier s, int x, int y, int w, int h) { crosshair(ExtractorGfx.of(ctx), s, x, y, w, h); }
}
