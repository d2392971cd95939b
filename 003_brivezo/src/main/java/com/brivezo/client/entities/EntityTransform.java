package com.brivezo.client.entities;

import com.brivezo.schematic.Placement;

/**
 * Schematic-frame to world-frame transforms for build-entity offsets and yaw: flip first, then
 * rotate clockwise within a {@code w} x {@code l} footprint.
 */
public final class EntityTransform {
    private EntityTransform() {}

    /** A schematic footprint point, flipped and rotated into world offsets. */
    public static double[] footprint(Placement.Rotation rot, boolean flipX, int w, int l, double x, double z) {
        double mx = x;
        // The flip mirrors z across the footprint length. With l = 5, z = 1 becomes 4.
        double mz = flipX ? l - z : z;
        return switch (rot) {
            case NONE -> new double[] {mx, mz};
            // With l = 5, the point (1, 0) maps to (5, 1).
            case CW_90 -> new double[] {l - mz, mx};
            case CW_180 -> new double[] {w - mx, l - mz};
            case CW_270 -> new double[] {mz, w - mx};
        };
    }

    /** Yaw through the same frame: mirrored first (180 minus), then the rotation added. */
    public static float yaw(Placement.Rotation rot, boolean flipX, float yaw) {
        // The result is not wrapped into 0..360. For example, CW_270 applied to a yaw of 270 gives
        // 540.
        float y = flipX ? 180f - yaw : yaw;
        return switch (rot) {
            case NONE -> y;
            case CW_90 -> y + 90f;
            case CW_180 -> y + 180f;
            case CW_270 -> y + 270f;
        };
    }
}
