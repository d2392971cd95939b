package com.telrario.common.gizmo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Resizing a box by dragging one of its {@link Handles}. Axis, plane and center handles move the
 * boundaries on the side of the box their corner mask points at.
 *
 * <p>The cursor ray is intersected with the handle's axis or plane, and the hit is rounded to a
 * whole block boundary. The result is re-sorted into lower and upper corners, so dragging a face
 * past its opposite one still yields a valid box.
 */
public final class BoxDrag {
    /** The result of one drag step. */
    public record Box(BlockPos lo, BlockPos hi) {}

    private BoxDrag() {}

    /**
     * Moves the box from {@code [lo..hi]} (inclusive block corners) by dragging {@code handle} under
     * {@code ray}, returning the new inclusive corners.
     */
    public static Box drag(BlockPos lo, BlockPos hi, Handle handle, Ray ray) {
        // Working copies: each axis is written at most once per step, and the corners are only
        // sorted at the end.
        int[] min = {lo.getX(), lo.getY(), lo.getZ()};
        int[] max = {hi.getX(), hi.getY(), hi.getZ()};
        int mask = handle.cornerMask();

        switch (handle.kind()) {
            case AXIS -> {
                // The moved boundary is where the box edge has slid to along the axis.
                Vec3 dir = MoveDrag.unit(handle.axis());
                // The boundary is the point on the axis line at the offset closestOnAxis returns
                // along dir from the anchor.
                Vec3 point = handle.anchor().add(dir.scale(ray.closestOnAxis(handle.anchor(), dir)));
                boundary(min, max, mask, handle.axis(), round(MoveDrag.comp(point, handle.axis())));
            }
            case PLANE -> {
                // The ray meets the handle's plane, whose normal is the axis the plane leaves free.
                Vec3 cut = MoveDrag.unit(handle.normalAxis());
                Vec3 hit = ray.hitPlane(handle.anchor(), cut);
                boundary(min, max, mask, handle.axis(), round(MoveDrag.comp(hit, handle.axis())));
                boundary(min, max, mask, handle.axis2(), round(MoveDrag.comp(hit, handle.axis2())));
            }
            case CENTER -> {
                // The corner follows the ray on a plane facing the camera.
                Vec3 hit = ray.hitPlane(handle.anchor(), ray.dir().scale(-1.0));
                // A center drag moves all three boundaries the corner mask selects, so the dragged
                // corner follows the cursor freely.
                boundary(min, max, mask, 0, round(hit.x));
                boundary(min, max, mask, 1, round(hit.y));
                boundary(min, max, mask, 2, round(hit.z));
            }
            // Corner, ring and arc handles return the input corners unchanged.
            default -> {
                // Other handle kinds don't resize a box.
                return new Box(lo, hi);
            }
        }
        // Sorted per axis, so a face dragged past its opposite still yields lo <= hi; for example
        // min 5 and max 3 give lo 3 and hi 5.
        return new Box(
                new BlockPos(Math.min(min[0], max[0]), Math.min(min[1], max[1]), Math.min(min[2], max[2])),
                new BlockPos(Math.max(min[0], max[0]), Math.max(min[1], max[1]), Math.max(min[2], max[2])));
    }

    /**
     * Moves one boundary into the slot the dragged face faces: the corner stores the axes where the
     * box end is the positive edge, and that edge's plane sits one whole block further along.
     */
    private static void boundary(int[] min, int[] max, int mask, int axis, int boundary) {
        // A clear mask bit moves the low face, which is the min block's own coordinate. A set bit
        // moves the high face, which lies one past the inclusive max block, so boundary 10 gives
        // max 9.
        if ((mask >> axis & 1) == 0) {
            min[axis] = boundary;
        } else {
            max[axis] = boundary - 1;
        }
    }

    private static int round(double v) {
        // Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
        return Math.round((float) v);
    }
}
