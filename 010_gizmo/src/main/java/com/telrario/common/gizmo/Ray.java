package com.telrario.common.gizmo;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A ray in world space, with the intersection math gizmo drags and picking use.
 *
 * @param origin ray start in world space
 * @param dir ray direction, unit length when built with {@link #of}
 */
public record Ray(Vec3 origin, Vec3 dir) {

    /**
     * Build from a start and a direction, normalizing the direction.
     */
    public static Ray of(Vec3 origin, Vec3 dir) {
        return new Ray(origin, dir.normalize());
    }

    /**
     * The point {@code t} units along the ray from {@link #origin()}.
     */
    public Vec3 at(double t) {
        return origin.add(dir.scale(t));
    }

    /**
     * The parameter along the line {@code (point, unit)} of its point nearest this ray: the
     * standard line-line closest parameter, or {@code 0} if the two are (near-)parallel.
     */
    public double closestOnAxis(Vec3 point, Vec3 unit) {
        Vec3 w0 = origin.subtract(point);
        double b = dir.dot(unit);
        // Assumes dir and unit are both unit length, so that b is the cosine between them. A Ray
        // built with its constructor may not have a unit dir.
        double denom = 1.0 - b * b;
        // Returning 0 means the anchor itself. In a drag, this yields the negated grab parameter.
        if (Math.abs(denom) < 1e-6) return 0; // ray parallel to the line: no unique closest point
        double d = dir.dot(w0);
        double e = unit.dot(w0);
        // Example: point (0,0,0), unit (1,0,0), origin (3,1,-5), dir (0,0,1). Then b = 0, d = -5,
        // e = 3, giving 3, the x of the nearest approach.
        return (e - b * d) / denom;
    }

    /**
     * The point this ray's line hits on the plane through {@code point} with normal
     * {@code normal}, or the ray origin if it's (near-)parallel to the plane.
     */
    public Vec3 hitPlane(Vec3 point, Vec3 normal) {
        double facing = dir.dot(normal);
        if (Math.abs(facing) < 1e-6) return origin; // parallel to the plane
        // t is negative when the plane lies behind the origin, and that hit is still returned.
        double t = point.subtract(origin).dot(normal) / facing;
        return at(t); // in front of (t >= 0) or behind
    }

    /**
     * Ray-box slab test: the parameter where this ray enters {@code box} (0 when it starts
     * inside), or {@code -1} on a miss.
     */
    public double hitBox(AABB box) {
        double[] span = slab(box);
        return span == null ? -1 : span[0];
    }

    /**
     * The parameter where this ray leaves {@code box}, or -1 on a miss; see
     * {@link #hitBox(AABB)}.
     */
    public double exitBox(AABB box) {
        double[] span = slab(box);
        return span == null ? -1 : span[1];
    }

    /**
     * A point's signed parameter along the ray: negative behind {@link #origin}.
     */
    public double along(Vec3 p) {
        return p.subtract(origin).dot(dir);
    }

    /**
     * Squared distance from {@code p} to the ray, clamped to its start so points behind measure
     * to the origin.
     */
    public double distanceSqr(Vec3 p) {
        double nearest = Math.max(0, along(p));
        return at(nearest).distanceToSqr(p);
    }

    private double[] slab(AABB box) {
        // near starts at 0, so a box containing the origin reports 0, and a box wholly behind it
        // misses.
        double near = 0, far = Double.MAX_VALUE;
        double[] ov = {origin.x, origin.y, origin.z};
        double[] dv = {dir.x, dir.y, dir.z};
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this slab misses unless its origin already lies between the slab
            // faces.
            if (Math.abs(dv[i]) < 1e-8) {
                if (ov[i] < lo[i] || ov[i] > hi[i]) return null;
            } else {
                double t1 = (lo[i] - ov[i]) / dv[i];
                double t2 = (hi[i] - ov[i]) / dv[i];
                // The swap handles a negative direction component, for which the high face is met
                // first.
                if (t1 > t2) {
                    double tmp = t1;
                    t1 = t2;
                    t2 = tmp;
                }
                near = Math.max(near, t1);
                far = Math.min(far, t2);
                if (near > far) return null;
            }
        }
        return new double[]{near, far};
    }
}
