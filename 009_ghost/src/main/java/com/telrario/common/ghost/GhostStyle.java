/*
 * Immutable appearance settings for a ghost source, where each with-method returns a copy with one
 * setting or pair replaced. The seven-argument constructor and of() both fix seeThrough to false.
 */
package com.telrario.common.ghost;

/**
 * Per-provider appearance. {@code opacity} is a percentage (0-100) that {@link #alpha()} maps to 0-255.
 */
public record GhostStyle(int opacity, int tintRgb, float tintStrength,
                         boolean shading, boolean occlusionCulling,
                         int outlineArgb, int fillArgb, boolean seeThrough) {

    public GhostStyle(int opacity, int tintRgb, float tintStrength,
                      boolean shading, boolean occlusionCulling, int outlineArgb, int fillArgb) {
        this(opacity, tintRgb, tintStrength, shading, occlusionCulling, outlineArgb, fillArgb, false);
    }

    /** Tintless, shaded style at the given opacity. */
    public static GhostStyle of(int opacity) {
        // This leaves tint, outline and fill at zero and turns shading and occlusion culling on.
        return new GhostStyle(opacity, 0, 0f, true, true, 0, 0, false);
    }

    public GhostStyle withTint(int rgb, float strength) {
        return new GhostStyle(opacity, rgb, strength, shading, occlusionCulling, outlineArgb, fillArgb, seeThrough);
    }

    public GhostStyle withShading(boolean on) {
        return new GhostStyle(opacity, tintRgb, tintStrength, on, occlusionCulling, outlineArgb, fillArgb, seeThrough);
    }

    public GhostStyle withOcclusionCulling(boolean on) {
        return new GhostStyle(opacity, tintRgb, tintStrength, shading, on, outlineArgb, fillArgb, seeThrough);
    }

    public GhostStyle withOutline(int outlineArgb, int fillArgb) {
        return new GhostStyle(opacity, tintRgb, tintStrength, shading, occlusionCulling, outlineArgb, fillArgb, seeThrough);
    }

    public GhostStyle withSeeThrough(boolean on) {
        return new GhostStyle(opacity, tintRgb, tintStrength, shading, occlusionCulling, outlineArgb, fillArgb, on);
    }

    /** Opacity mapped onto a 0-255 alpha. */
    int alpha() {
        // The product is truncated and then clamped. An opacity of 50 gives 127.5 → 127, 150 gives
        // 255, and -10 gives 0.
        return Math.max(0, Math.min(255, (int) ((opacity / 100.0) * 255.0)));
    }
}
