package com.telrario.common.gizmo;

import net.minecraft.world.phys.Vec3;

/**
 * The pure math for translate gizmo drags: how far a grabbed handle has moved the pivot, measured
 * against the geometry captured at grab time. An arrow moves along its axis line, a plane handle
 * within its own plane (the plane's normal component is zeroed), and the centre handle across the
 * view plane through the pivot. {@code begin} and {@code delta} are reference-free.
 */
public final class MoveDrag {

    /**
     * Start geometry captured when a handle is grabbed; pass it to {@link #delta}.
     */
    public record Grab(Handle handle, Vec3 anchor, double axisT, Vec3 planeHit) {
    }

    private MoveDrag() {
    }

    /**
     * Capture the start geometry for a grabbed handle, or {@code null} if it can't move.
     */
    public static Grab begin(Handle handle, Ray ray) {
        if (handle == null) return null;
        Vec3 a = handle.anchor();
        return switch (handle.kind()) {
            // The grab point is the near approach to the handle's full axis line.
            case AXIS -> new Grab(handle, a, ray.closestOnAxis(a, unit(handle.axis())), Vec3.ZERO);
            // The grab point is the ray's hit on the handle's own plane through the pivot.
            case PLANE -> new Grab(handle, a, 0, ray.hitPlane(a, unit(handle.normalAxis())));
            // The grab point is kept on the screen plane through the pivot, free in all axes.
            case CENTER -> new Grab(handle, a, 0, ray.hitPlane(a, ray.dir().scale(-1)));
            // Any other kind does not translate, so there is nothing to capture.
            default -> null;
        };
    }

    /**
     * The pivot's exact offset (block units) for the grabbed handle since the grab: the axis
     * motion along its line, or the ray's motion across its plane (confined to that plane's two
     * axes). Zero for the rest.
     */
    public static Vec3 delta(Grab grab, Ray ray) {
        if (grab == null) return Vec3.ZERO;
        Handle h = grab.handle();
        return switch (h.kind()) {
            case AXIS -> {
                Vec3 v = unit(h.axis());
                // Subtracting the grab-time parameter makes the result relative to the grab. For
                // example, grabbed at t = 2.0 and now at t = 5.5 gives 3.5 blocks along the axis.
                yield v.scale(ray.closestOnAxis(grab.anchor, v) - grab.axisT);
            }
            case PLANE -> zeroAxis(
                ray.hitPlane(grab.anchor, unit(h.normalAxis())).subtract(grab.planeHit),
                h.normalAxis());
            // The plane faces the current ray, so it turns with the view while still passing
            // through the anchor captured at grab time.
            case CENTER -> ray.hitPlane(grab.anchor, ray.dir().scale(-1)).subtract(grab.planeHit);
            // Any other kind does not translate, so it has no offset.
            default -> Vec3.ZERO;
        };
    }

    /**
     * The whole-block offset of the grabbed handle since the grab: {@code delta} rounded to the
     * nearest cell, per axis.
     */
    public static int[] blocks(Grab grab, Ray ray) {
        Vec3 d = delta(grab, ray);
        // Math.round(float) rounds halves up, so 2.5 becomes 3 and -1.5 becomes -1. Small offsets,
        // such as 0.4, stay 0.
        return new int[]{Math.round((float) d.x), Math.round((float) d.y), Math.round((float) d.z)};
    }

    /**
     * Zero one component of {@code v} (the handle's confined axis) and keep the other two.
     */
    private static Vec3 zeroAxis(Vec3 v, int axis) {
        // An axis outside 0..2 zeroes no component.
        return new Vec3(axis == 0 ? 0 : v.x, axis == 1 ? 0 : v.y, axis == 2 ? 0 : v.z);
    }

    static Vec3 unit(int axis) {
        // An axis outside 0..2 yields the zero vector.
        return new Vec3(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
    }

    static double comp(Vec3 v, int axis) {
        // Any axis other than 0 or 1 reads z.
        return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
    }
}
