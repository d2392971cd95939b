package com.brivezo.api.editor;

import com.brivezo.client.edit.EditorRaycaster;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A ray handed to tools, with geometry helpers.
 */
public record EditorRay(Vec3 origin, Vec3 dir) {
    /**
     * The ray's hit distance to {@code box}.
     */
    public double hitBox(AABB box) {
        return EditorRaycaster.rayAabb(internal(), box);
    }

    /**
     * Where the ray meets a plane.
     */
    public Vec3 hitPlane(Vec3 point, Vec3 normal) {
        return EditorRaycaster.rayPlane(internal(), point, normal);
    }

    /**
     * The position along a line closest to this ray.
     */
    public double closestOnLine(Vec3 lineOrigin, Vec3 axis) {
        return EditorRaycaster.closestOnAxis(internal(), lineOrigin, axis);
    }

    /**
     * Distance from the ray (never behind its origin) to a point.
     */
    public double distanceTo(Vec3 point) {
        Vec3 w = point.subtract(origin);
        // Clamping t at 0 measures any point behind the origin to the origin itself. t is a
        // distance only when dir has unit length. Example: origin (0,0,0), dir (1,0,0) and point
        // (-3,4,0) give 5.
        double t = Math.max(0, w.dot(dir));
        return origin.add(dir.scale(t)).distanceTo(point);
    }

    /**
     * Package-private, and builds a new raycaster Ray on every call.
     */
    EditorRaycaster.Ray internal() {
        return new EditorRaycaster.Ray(origin, dir);
    }
}
