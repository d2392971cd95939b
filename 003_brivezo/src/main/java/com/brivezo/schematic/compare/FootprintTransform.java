package com.brivezo.schematic.compare;

import com.brivezo.schematic.Placement;

/**
 * Maps schematic-local columns to placed-footprint columns and back, with
 * X/Z in [0, width) x [0, length).
 */
public final class FootprintTransform {

    private FootprintTransform() {}

    public record XZ(int x, int z) {}

    /** Schematic-local (x, z) -> placed-local (I, J). */
    public static XZ apply(Placement.Rotation rotation, boolean flipped,
                           int width, int length, int x, int z) {
        int mx = x;
        // The mirror along z is applied first, then the rotation. For example, with CW_90 and
        // length 2, (0,0) maps to (1,0).
        int mz = flipped ? (length - 1 - z) : z;
        return switch (rotation) {
            case NONE -> new XZ(mx, mz);
            case CW_90 -> new XZ(length - 1 - mz, mx);
            case CW_180 -> new XZ(width - 1 - mx, length - 1 - mz);
            case CW_270 -> new XZ(mz, width - 1 - mx);
        };
    }

    /** Placed-local (I, J) -> schematic-local (x, z); inverse of {@link #apply}. */
    public static XZ inverse(Placement.Rotation rotation, boolean flipped,
                             int width, int length, int px, int pz) {
        int mx, mz;
        switch (rotation) {
            case CW_90 -> { mx = pz; mz = length - 1 - px; }
            case CW_180 -> { mx = width - 1 - px; mz = length - 1 - pz; }
            case CW_270 -> { mx = width - 1 - pz; mz = px; }
            default -> { mx = px; mz = pz; }
        }
        // The mirror is undone last, reversing the order used in apply.
        return new XZ(mx, flipped ? (length - 1 - mz) : mz);
    }

    public static int placedWidth(Placement.Rotation rotation, int width, int length) {
        // A quarter turn swaps the footprint's width and length.
        return quarterTurned(rotation) ? length : width;
    }

    public static int placedLength(Placement.Rotation rotation, int width, int length) {
        return quarterTurned(rotation) ? width : length;
    }

    private static boolean quarterTurned(Placement.Rotation rotation) {
        return rotation == Placement.Rotation.CW_90 || rotation == Placement.Rotation.CW_270;
    }

    public record LocalLayers(boolean alongX, int lo, int hi) {}

    /**
     * The schematic-local layer range that placed offsets {@code [lo, hi)} along
     * one placed axis (i when {@code placedAlongX}, else j) cover. The direction
     * is probed through {@link #inverse}: {@code alongX} tells which local axis
     * the placed axis maps to, and the result is normalised to a half-open
     * {@code [lo, hi)} span on that axis.
     */
    public static LocalLayers localLayers(boolean placedAlongX,
                                          Placement.Rotation rotation, boolean flipped,
                                          int width, int length, int lo, int hi) {
        XZ base = inverse(rotation, flipped, width, length, 0, 0);
        XZ step = placedAlongX
                ? inverse(rotation, flipped, width, length, 1, 0)
                : inverse(rotation, flipped, width, length, 0, 1);
        // One step along the placed axis changes exactly one local coordinate, and this tells
        // which one.
        boolean alongX = step.x() != base.x();
        int origin = alongX ? base.x() : base.z();
        int stride = alongX ? step.x() - base.x() : step.z() - base.z();
        int span = Math.max(0, hi - lo);
        int a = origin + stride * lo;
        // The stride is +1 or -1. A negative stride walks downward, so the span is flipped to stay
        // half-open. For example, with origin 4, stride -1, lo 1 and hi 3, a is 3 and the result
        // is [2,4).
        return stride > 0 ? new LocalLayers(alongX, a, a + span)
                : new LocalLayers(alongX, a - span + 1, a + 1);
    }
}
