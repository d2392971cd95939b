package com.telrario.common.ghost;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;

/**
 * Renders a GhostSource under a given view matrix, either by submitting to a
 * SubmitNodeCollector or by drawing into a buffer source.
 */
public final class GhostPreview {
    private GhostPreview() {}

    /**
     * Forwards to GhostRenderer. It does nothing when the implementation is missing, and failures
     * are logged there instead of thrown.
     */
    public static void submit(
            GhostSource source,
            SubmitNodeCollector collector,
            int alpha,
            Matrix4f view
    ) {
        GhostRenderer.submitPreview(source, collector, alpha, view);
    }

    /**
     * The blend variant resolves through its own handle, so it can be missing while the other one
     * works.
     */
    public static void submit(
            GhostSource source,
            SubmitNodeCollector collector,
            int alpha,
            Matrix4f view,
            boolean blend
    ) {
        GhostRenderer.submitPreview(source, collector, alpha, view, blend);
    }

    /** Immediate draw into a buffer source; does nothing on 26.2+. */
    public static void draw(GhostSource source, Object bufferSource, int alpha,
            Matrix4f view, boolean blend) {
        GhostRenderer.drawPreview(source, bufferSource, alpha, view, blend);
    }

    /**
     * Like the blend variant, this does nothing on 26.2+.
     */
    public static void draw(GhostSource source, Object bufferSource, int alpha, Matrix4f view) {
        GhostRenderer.drawPreview(source, bufferSource, alpha, view);
    }

    /** False when the renderer is unavailable or fails. */
    public static boolean complete(GhostSource source) {
        return GhostRenderer.previewComplete(source);
    }

    /** Negative when the renderer is unavailable or fails. */
    public static float progress(GhostSource source) {
        return GhostRenderer.previewProgress(source);
    }

    /** Preview bounds, or null. */
    public static float[] bounds(GhostSource source) {
        return GhostRenderer.previewBounds(source);
    }
}
