package com.telrario.common.gizmo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Handle generation, display sizing ({@link #size}) and picking.
 */
public final class Handles {

    /**
     * Bit i stands for axis i, the same layout as Handle's corner mask.
     */
    public static final int X = 1, Y = 2, Z = 4, XYZ = 7, FLAT = 5; // FLAT = x+z, the ground

    /** Handles are this fraction of their distance from the eye, so they stay a similar on-screen size. */
    private static final double SCREEN_SCALE = 0.018;

    private static final double MIN_SIZE = 0.05, MAX_SIZE = 4;

    private Handles() {}

    /** Translate handles on all three axes, with the center handle. */
    public static List<Handle> translate(Vec3 base, Vec3 eye) {
        return translate(base, eye, XYZ, true);
    }

    /**
     * Translate handles for the axes in {@code axesMask}: an arrow per axis, a plane handle for
     * each pair whose axes are both present, and the center move-all handle if
     * {@code centerMove} is set.
     */
    public static List<Handle> translate(Vec3 base, Vec3 eye, int axesMask, boolean centerMove) {
        double size = size(base, eye);
        List<Handle> out = new ArrayList<>();
        // Mask XYZ points every arrow and plane toward +x, +y and +z.
        for (int ch = 0; ch < 3; ch++) if ((axesMask & 1 << ch) != 0) out.add(Handle.axis(XYZ, ch, base, size));
        int[][] planes = {{0, 1}, {1, 2}, {0, 2}}; // xy, yz, xz
        for (int[] p : planes) {
            if ((axesMask & 1 << p[0]) != 0 && (axesMask & 1 << p[1]) != 0) {
                out.add(Handle.plane(XYZ, p[0], p[1], base, size));
            }
        }
        if (centerMove) out.add(Handle.center(XYZ, base, size));
        return out;
    }

    /** A single ring around the vertical axis. */
    public static List<Handle> rotate(Vec3 base, Vec3 eye) {
        return List.of(Handle.ring(1, base, size(base, eye)));
    }

    /**
     * The transform handles: the translate handles plus an {@link Handle.Kind#ARC} handle for
     * each quarter whose middle faces the camera, or for all four when the camera looks at the
     * base from nearly straight above or below.
     */
    public static List<Handle> transform(Vec3 base, Vec3 eye) {
        List<Handle> handles = translate(base, eye);
        double size = size(base, eye);
        double dx = eye.x - base.x, dz = eye.z - base.z;
        double horiz = Math.hypot(dx, dz);
        // Nearly straight above or below: every quarter qualifies.
        boolean straightDown = horiz < Math.abs(eye.y - base.y) * 0.35;
        for (int i = 0; i < 4; i++) {
            double az = Math.toRadians(45 + 90 * i);
            // Otherwise a quarter counts only if its middle direction points toward the eye.
            if (straightDown
                    || Math.sin(az) * dx + Math.cos(az) * dz > 0) {
                handles.add(Handle.arc(i, base, size));
            }
        }
        return handles;
    }

    /** Resize handles for {@code [lo..hi]} (inclusive block corners): with no {@code draggingCorner} (negative), the eight corners; otherwise that corner's axis, plane and center handles plus the other seven corners. */
    public static List<Handle> box(BlockPos lo, BlockPos hi, int draggingCorner, Vec3 eye) {
        List<Handle> hs = new ArrayList<>();
        if (draggingCorner < 0) {
            for (int i = 0; i < 8; i++) {
                Vec3 c = cornerPos(lo, hi, i);
                hs.add(Handle.corner(i, c, size(c, eye) * 1.5));
            }
            return hs;
        }
        Vec3 c = cornerPos(lo, hi, draggingCorner);
        double s = size(c, eye);
        hs.add(Handle.axis(draggingCorner, 0, c, s));
        hs.add(Handle.axis(draggingCorner, 1, c, s));
        hs.add(Handle.axis(draggingCorner, 2, c, s));
        hs.add(Handle.plane(draggingCorner, 0, 1, c, s));
        hs.add(Handle.plane(draggingCorner, 1, 2, c, s));
        hs.add(Handle.plane(draggingCorner, 0, 2, c, s));
        hs.add(Handle.center(draggingCorner, c, s));
        for (int i = 0; i < 8; i++) if (i != draggingCorner) {
            Vec3 d = cornerPos(lo, hi, i);
            hs.add(Handle.corner(i, d, size(d, eye) * 1.1));
        }
        return hs;
    }

    /** The world position of a box corner: bit set = far (+1) face on that axis. */
    public static Vec3 cornerPos(BlockPos lo, BlockPos hi, int mask) {
        // hi is inclusive, so the far face is hi + 1: lo 0 and hi 3 give x = 0 or 4.
        double x = (mask & 1) == 1 ? hi.getX() + 1.0 : lo.getX();
        double y = (mask & 2) == 2 ? hi.getY() + 1.0 : lo.getY();
        double z = (mask & 4) == 4 ? hi.getZ() + 1.0 : lo.getZ();
        return new Vec3(x, y, z);
    }

    /** Render size for a handle at {@code at} seen from {@code eye} — grows with distance, clamped to a range. */
    public static double size(Vec3 at, Vec3 eye) {
        // For example 100 blocks gives 1.8, 1 block gives 0.018, raised to 0.05, and the 4.0 cap
        // is reached at about 222 blocks.
        return Math.clamp(at.distanceTo(eye) * SCREEN_SCALE, MIN_SIZE, MAX_SIZE);
    }

    /**
     * Among the handles the ray hits ({@link Handle#pick} not negative), the one it passes
     * closest to by {@link Handle#miss}.
     */
    public static Handle pickNearest(List<Handle> candidates, Ray ray) {
        Handle best = null;
        double bestMiss = Double.MAX_VALUE;
        for (Handle h : candidates) {
            // Returns null when no handle is hit.
            if (h.pick(ray) < 0) continue;
            double m = h.miss(ray);
            // The strict comparison means the earlier handle in the list wins ties.
            if (m < bestMiss) { bestMiss = m; best = h; }
        }
        return best;
    }

    /**
     * The handle this ray grabs: the nearest pick hit wins, with corner handles scored
     * 0.4 further away than they are.
     */
    public static Handle pick(List<Handle> candidates, Ray ray) {
        Handle best = null;
        double bestT = Double.MAX_VALUE;
        for (Handle h : candidates) {
            double t = h.pick(ray);
            // The penalty of 0.4 world units lets an overlapping arrow, plane or center win over a
            // nearby corner. Misses give a negative t and are rejected by the t >= 0 test.
            double scored = t + (h.kind() == Handle.Kind.CORNER ? 0.4 : 0);
            if (t >= 0 && scored < bestT) { bestT = scored; best = h; }
        }
        return best;
    }

}
