package com.telrario.common.render.scale;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.telrario.common.compat.Versioned;

import java.lang.invoke.MethodHandle;

import net.minecraft.client.renderer.GameRenderer;

/**
 * Owns and lends the scaled world target to other draws.
 */
public final class WorldScaler {
    /**
     * The world-sized target holding what was drawn, and the main target.
     */
    public record Lent(RenderTarget world, RenderTarget main) {
    }

    /**
     * Base name handed to Versioned.constructor to find this version's backend.
     */
    private static final String GPU = "com.telrario.common.render.scale.ScaleGpu";

    /**
     * Shared by all scalers. gpuLooked stops a failed lookup from being retried.
     */
    private static ScaleGpu gpu;
    private static boolean gpuLooked;

    private final String name;
    private final boolean mainFormats;

    private RenderTarget world;
    private RenderTarget lentTo;
    // Last size handed to resizeWorldTargets, so it is only redone when it changes.
    private int appliedWidth = -1;
    private int appliedHeight = -1;

    /**
     * 'mainFormats' makes the world target copy the main target's formats.
     */
    public WorldScaler(String name, boolean mainFormats) {
        this.name = name;
        this.mainFormats = mainFormats;
    }

    /**
     * The game's main render target.
     */
    public RenderTarget mainTarget(GameRenderer gameRenderer) {
        return getGpu().mainTarget(gameRenderer);
    }

    // Largest texture size the device allows.
    public int maxTextureSize() {
        return getGpu().maxTextureSize();
    }

    public boolean lent() {
        return lentTo != null;
    }

    /**
     * If it succeeds, the main target holds the world's textures at the requested size until
     * giveBack() is called.
     */
    public boolean lend(GameRenderer gameRenderer, int width, int height) {
        // Only one lend at a time. A second call returns false and changes nothing.
        if (lentTo != null) {
            return false;
        }
        ScaleGpu backend = getGpu();
        RenderTarget main = backend.mainTarget(gameRenderer);
        // The resize happens before the size checks, so it applies even when the lend later
        // returns false.
        if (appliedWidth != width || appliedHeight != height) {
            backend.resizeWorldTargets(gameRenderer, width, height);
            appliedWidth = width;
            appliedHeight = height;
        }
        // Sizes match the main target: any cached world target is destroyed.
        if (sameSize(main, width, height)) {
            // Nothing to scale at the main target's own size, so the world target is not kept.
            release();
            return false;
        }
        RenderTarget buf = world;
        // A cached target of the wrong size is destroyed and rebuilt.
        if (buf != null && !sameSize(buf, width, height)) {
            release();
            buf = null;
        }
        if (buf == null) {
            // If creation fails, lentTo stays null, but the resize above still holds.
            buf = backend.createTarget(name, width, height, mainFormats ? main : null);
            if (buf == null) {
                return false;
            }
            world = buf;
        }

        // After the swap, main holds the world-sized textures and buf holds the screen's.
        backend.swapTextures(main, buf);
        lentTo = main;
        // This clears only the world-sized textures now in main; the screen's contents stay in
        // buf.
        backend.clear(main);
        return true;
    }

    public Lent giveBack() {
        RenderTarget main = lentTo;
        RenderTarget buf = world;
        // lentTo is cleared first, so a failed giveBack still ends the lend.
        lentTo = null;
        if (main == null || buf == null) {
            return null;
        }
        // The swap back leaves the drawn world in buf and the screen's textures in main.
        getGpu().swapTextures(main, buf);
        return new Lent(buf, main);
    }

    /**
     * Stretches from's color over to's.
     */
    public void stretch(RenderTarget from, RenderTarget to, boolean linear) {
        getGpu().blit(from, to, linear);
    }

    /**
     * Throws away the cached size so the next lend() resizes the world targets again.
     */
    public void resized() {
        // -1 never equals a real size, so the next lend always resizes.
        appliedWidth = -1;
        appliedHeight = -1;
    }

    /**
     * The finally block resizes the targets and frees the world target even if giveBack throws.
     */
    public void restore(GameRenderer gameRenderer) {
        try {
            if (lentTo != null) {
                giveBack();
            }
        } finally {
            lentTo = null;
            ScaleGpu backend = getGpu();
            RenderTarget main = backend.mainTarget(gameRenderer);
            // Once the swap back is done, main's size is the frame buffer's own.
            backend.resizeWorldTargets(gameRenderer, main.width, main.height); // back to the frame buffer width/height
            appliedWidth = main.width;
            appliedHeight = main.height;
            release();
        }
    }

    public void release() {
        RenderTarget t = world;
        world = null;
        if (t != null) {
            // The field is nulled first, so a repeated release never destroys the same target
            // twice.
            t.destroyBuffers();
        }
    }

    private static ScaleGpu getGpu() {
        if (!gpuLooked) {
            gpuLooked = true;
            // Once the lookup is done, a null constructor leaves gpu null, and every call below
            // throws.
            MethodHandle ctor = Versioned.constructor(GPU, true, ScaleGpu.class, new Class[0]);
            if (ctor != null) {
                try {
                    gpu = (ScaleGpu) ctor.invoke();
                } catch (Throwable t) {
                    throw new IllegalStateException("Couldn't make the world scaler's GPU half", t);
                }
            }
        }
        if (gpu == null) {
            throw new IllegalStateException("The world scaler has no GPU half for this Minecraft version");
        }
        return gpu;
    }

    private static boolean sameSize(RenderTarget target, int width, int height) {
        return target.width == width && target.height == height;
    }
}
