package com.telrario.common.gizmo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A world point a tool can grab:
 *
 * <ul>
 *   <li>an {@link Kind#AXIS} handle is an arrow from the anchor along one axis;</li>
 *   <li>a {@link Kind#PLANE} handle is a square spanning two axes, offset from the anchor;</li>
 *   <li>a {@link Kind#CENTER} handle is a cube at the anchor;</li>
 *   <li>{@link Kind#CORNER}, {@link Kind#RING} and {@link Kind#ARC} handles are box corners,
 *       a horizontal ring and a horizontal arc.</li>
 * </ul>
 *
 * <p>Every shape is scaled by {@link #size}.
 *
 * @param kind       what manipulation this handle drives.
 * @param cornerMask which corner of the box (bit set = the +face on that axis).
 * @param axis       the axis an {@link Kind#AXIS} handle moves along ({@code 0}=x, {@code 1}=y,
 *                   {@code 2}=z), or the first in-plane axis of a {@link Kind#PLANE}; {@code -1}
 *                   for corner and center handles.
 * @param axis2      the second in-plane axis for a {@link Kind#PLANE}, the quarter for an
 *                   {@link Kind#ARC}; {@code -1} otherwise.
 * @param anchor     the point the handle's shape is built around.
 * @param size       the handle's world-unit render size (drives the shape's own geometry).
 */
public record Handle(Kind kind, int cornerMask, int axis, int axis2, Vec3 anchor, double size) {

    public enum Kind { CORNER, AXIS, PLANE, CENTER, RING, ARC }

    /** Where an {@link Kind#AXIS} handle's arrow tip sits, in multiples of {@link #size}. */
    public static final double ARROW_LEN = 6.0;
    /** Plane handles sit at {@code size * PLANE_OFF} along each in-plane axis, with half-side {@code size * PLANE_HALF}. */
    public static final double PLANE_OFF = 2.4, PLANE_HALF = 1.4;
    /** Ring radius and the grab tolerance around it, in multiples of {@link #size}. */
    public static final double RING_RADIUS = 7.5, RING_GRAB = 1.5;
    /** Arc radius and how far below the center the arc sits, in multiples of {@link #size}. */
    public static final double ARC_RADIUS = 8.6, ARC_DROP = 2.4;
    /** Half the arc's span, in degrees. */
    public static final double ARC_HALF = 28.0;
    /** Largest {@link #miss} that still grabs an arc. */
    public static final double ARC_GRAB = 1.4;
    /**
     * 13 points give 12 equal angle steps.
     */
    private static final int ARC_POINTS = 13;

    /** Radius of a {@link Kind#RING} handle's circle. */
    public double ringRadius() { return size * RING_RADIUS; }

    public static Handle corner(int mask, Vec3 at, double size) {
        return new Handle(Kind.CORNER, mask, -1, -1, at, size);
    }

    /** A slide handle: moves along {@code axis} itself, anchored at a point on that line. */
    public static Handle axis(int mask, int axis, Vec3 anchor, double size) {
        return new Handle(Kind.AXIS, mask, axis, -1, anchor, size);
    }

    /** A plane handle spanning {@code axis} and {@code axis2}; its normal is the third axis. */
    public static Handle plane(int mask, int axis, int axis2, Vec3 anchor, double size) {
        return new Handle(Kind.PLANE, mask, axis, axis2, anchor, size);
    }

    /** The move-all handle. */
    public static Handle center(int mask, Vec3 at, double size) {
        return new Handle(Kind.CENTER, mask, -1, -1, at, size);
    }

    /** A ring around {@code corner}, normal to {@code approxAxis}. */
    public static Handle ring(int approxAxis, Vec3 corner, double size) {
        // Mask 7 makes axisDir positive on every axis, so the ring's plane normal is +approxAxis.
        return new Handle(Kind.RING, 7, approxAxis, -1, corner, size);
    }

    /**
     * The arc handle for {@code quarter}, centred on the azimuth 45 + 90 * quarter degrees and
     * spanning {@link #ARC_HALF} degrees to each side. Its anchor, the arc's center, sits
     * {@link #ARC_DROP} sizes below {@code base}.
     */
    public static Handle arc(int quarter, Vec3 base, double size) {
        // The arc keeps y (1) in axis and its quarter in axis2, so same() separates the four arcs.
        return new Handle(Kind.ARC, 7, 1, quarter, base.subtract(0, size * ARC_DROP, 0), size);
    }

    /** The arc handle's points, evenly spaced in angle on a horizontal circle around the anchor. */
    public List<Vec3> arcPoints() {
        List<Vec3> pts = new ArrayList<>(ARC_POINTS);
        // Quarter 0 is centred on 45 degrees and spans 17 to 73 degrees in steps of about 4.7
        // degrees.
        double az = Math.toRadians(45 + 90 * axis2), half = Math.toRadians(ARC_HALF);
        for (int i = 0; i < ARC_POINTS; i++) {
            double a = az - half + 2 * half * i / (ARC_POINTS - 1);
            pts.add(com.telrario.common.gizmo.RotateDrag.onRing(anchor, size * ARC_RADIUS, a));
        }
        return pts;
    }

    /** How far {@code ray} passes from the handle, in multiples of {@link #size}: from the arrow
     *  segment for {@link Kind#AXIS}, the square's center for {@link Kind#PLANE}, the nearest arc
     *  point for {@link Kind#ARC}, and the anchor for the rest. */
    public double miss(Ray ray) {
        return switch (kind) {
            case AXIS -> {
                Vec3 n = axisDir(axis);
                // Clamped to the drawn arrow, from the anchor to ARROW_LEN sizes out, so the ray
                // is measured to the segment and not to the endless axis.
                double t = Math.clamp(ray.closestOnAxis(anchor, n), 0, size * ARROW_LEN);
                // Dividing by size keeps the tolerance constant relative to the handle's drawn
                // scale.
                yield Math.sqrt(ray.distanceSqr(anchor.add(n.scale(t)))) / size;
            }
            case PLANE -> Math.sqrt(ray.distanceSqr(planeCenter())) / size;
            case ARC -> {
                double best = Double.MAX_VALUE;
                for (Vec3 p : arcPoints()) best = Math.min(best, ray.distanceSqr(p));
                yield Math.sqrt(best) / size;
            }
            default -> Math.sqrt(ray.distanceSqr(anchor)) / size;
        };
    }

    /** Unit vector along {@code axis}, signed by the corner mask ({@code 0}=x, {@code 1}=y, {@code 2}=z). */
    public Vec3 axisDir(int axis) {
        // A set bit gives +1 and a clear bit gives -1, so box handles point away from the box's
        // inside.
        double s = ((cornerMask >> axis) & 1) == 1 ? 1 : -1;
        return new Vec3(axis == 0 ? s : 0, axis == 1 ? s : 0, axis == 2 ? s : 0);
    }

    /** Where an {@link Kind#AXIS} handle's arrow tip sits ({@link #ARROW_LEN} sizes out along its axis). */
    public Vec3 arrowTip() {
        return anchor.add(axisDir(axis).scale(size * ARROW_LEN));
    }

    /** A {@link Kind#PLANE} handle's center: {@link #PLANE_OFF} sizes out along both in-plane axes. */
    public Vec3 planeCenter() {
        return anchor.add(axisDir(axis).scale(size * PLANE_OFF)).add(axisDir(axis2).scale(size * PLANE_OFF));
    }

    /** The plane normal's axis (0=x,1=y,2=z) — the one not in the plane. */
    public int normalAxis() {
        // The axes must be two distinct values in 0..2: 0,1 gives 2; 1,2 gives 0; 0,2 gives 1.
        return 3 - axis - axis2;
    }

    /** Distance along {@code ray} to this handle, or {@code -1} on a miss: a square for
     *  {@link Kind#PLANE}, a miss tolerance for {@link Kind#ARC}, a band on its plane for
     *  {@link Kind#RING}, and the pick box for the rest. */
    public double pick(Ray ray) {
        return switch (kind) {
            case PLANE -> solveSquare(ray);
            // An arc hit reports the distance to the arc's center, with 0 as the lower bound.
            case ARC -> miss(ray) <= ARC_GRAB ? Math.max(0, ray.along(anchor)) : -1;
            case RING -> {
                Vec3 n = axisDir(axis);
                // A ray almost parallel to the ring plane has no usable hit.
                if (Math.abs(ray.dir().dot(n)) < 1.0E-4) yield -1;
                Vec3 p = ray.hitPlane(anchor, n);
                double t = ray.along(p);
                // Hits behind the ray origin don't count.
                if (t <= 0) yield -1;
                double r = p.subtract(anchor).length();
                // For example size 0.2 gives radius 1.5 and a grab of 0.3, so hits at radius 1.2
                // to 1.8 count.
                yield Math.abs(r - ringRadius()) <= size * RING_GRAB ? t : -1;
            }
            default -> ray.hitBox(pickBox());
        };
    }

    /** This handle's pick area as an axis-aligned box. */
    public AABB pickBox() {
            // Ring and arc boxes enclose the whole circle, since only ray.hitBox uses this box and
            // pick handles those two kinds itself.
            return switch (kind) {
            case CORNER -> cube(anchor, size * 2.2);
              case AXIS -> {
                Vec3 tip = arrowTip();
                double pad = size * 0.9;
                yield new AABB(
                        Math.min(anchor.x, tip.x) - pad, Math.min(anchor.y, tip.y) - pad, Math.min(anchor.z, tip.z) - pad,
                        Math.max(anchor.x, tip.x) + pad, Math.max(anchor.y, tip.y) + pad, Math.max(anchor.z, tip.z) + pad);
            }
            case PLANE -> cube(planeCenter(), size * PLANE_HALF);
            case CENTER -> cube(anchor, size);
            case RING -> cube(anchor, ringRadius());
            case ARC -> cube(anchor, size * ARC_RADIUS);
            };
    }

    /** Same control (kind, channel, and corner for a corner handle) as {@code other}. Ignores position. */
    public boolean same(Handle other) {
        // Anchor and size are ignored, so a handle list rebuilt as the eye moves still matches the
        // hovered one.
        return other != null && kind == other.kind && axis == other.axis && axis2 == other.axis2
                && (kind != Kind.CORNER || cornerMask == other.cornerMask);
    }

        /** Intersects {@code ray} with a {@link Kind#PLANE} handle's plane and checks the hit lies inside the square. */
    private double solveSquare(Ray ray) {
        Vec3 n = axisDir(normalAxis());
        if (Math.abs(ray.dir().dot(n)) < 1.0E-4) return -1;
        Vec3 c = planeCenter();
        Vec3 p = ray.hitPlane(c, n);
        double t = ray.along(p);
        if (t <= 0) return -1;
        double lim = size * PLANE_HALF;
        Vec3 d = p.subtract(c);
        // Absolute values make the sign of axisDir irrelevant here.
        return Math.abs(d.dot(axisDir(axis))) <= lim && Math.abs(d.dot(axisDir(axis2))) <= lim ? t : -1;
    }

    private static AABB cube(Vec3 ctr, double r) {
        return new AABB(ctr.x - r, ctr.y - r, ctr.z - r, ctr.x + r, ctr.y + r, ctr.z + r);
    }
}
