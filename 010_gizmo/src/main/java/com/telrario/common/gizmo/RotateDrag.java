package com.telrario.common.gizmo;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The pure math for rotate drags: how far around a ring's axis a drag has turned, as a signed
 * angle off the grab. Reference-free like {@link MoveDrag}: {@code begin} captures the angle at
 * grab and {@code sweptDegrees} compares only the current ray against it.
 *
 * <p>Angles are measured in the spin plane with {@code atan2(x, z)}, from +Z towards +X.
 */
public final class RotateDrag {

    /**
     * Captured at press: the grabbed handle, and the angle of the ray's hit at that instant.
     */
    public record Grab(Handle handle, double startAngle) {
    }

    private RotateDrag() {
    }

    /**
     * Capture the start for a grabbed ring or arc handle, or {@code null}, including when the ray
     * is edge-on to the spin plane.
     */
    public static Grab begin(Handle handle, Ray ray) {
        if (handle == null) return null;
        // Only rings and arcs turn. Every other kind yields no grab.
        if (handle.kind() != Handle.Kind.RING && handle.kind() != Handle.Kind.ARC) return null;
        Double angle = angleAt(handle, ray);
        return angle == null ? null : new Grab(handle, angle);
    }

    /**
     * Whole degrees the grabbed ring has turned from its grab: the step from the start angle to
     * the ray's current angle, wrapped to [-180, 180). Zero without a grab or edge-on.
     */
    public static int sweptDegrees(Grab grab, Ray ray) {
        if (grab == null) return 0;
        Double angle = angleAt(grab.handle(), ray);
        if (angle == null) return 0;
        // wrapDegrees folds the difference into [-180, 180). For example, a start of 170° and a
        // current angle of -170° give -340, which wraps to 20.
        return (int) Math.round(Mth.wrapDegrees(Math.toDegrees(angle - grab.startAngle())));
    }

    /**
     * Spin angle of the ray's hit on the handle's spin plane about its anchor, or {@code null}
     * edge-on or at the anchor. A ring spins about its axis direction; an arc spins in the
     * horizontal plane (normal = +Y).
     */
    public static Double angleAt(Handle handle, Ray ray) {
        Vec3 normal = handle.kind() == Handle.Kind.ARC ? new Vec3(0, 1, 0) : handle.axisDir(handle.axis());
        // This threshold is stricter than hitPlane's 1e-6, so hitPlane's parallel fallback is
        // never what is measured.
        if (Math.abs(ray.dir().dot(normal)) < 1e-4) return null;
        Vec3 hit = ray.hitPlane(handle.anchor(), normal).subtract(handle.anchor());
        // A hit at the anchor has no direction and therefore no angle.
        if (hit.lengthSqr() < 1e-6) return null;
        // Measured against a basis lying in the spin plane. For a +Y normal that basis is +X/+Z,
        // so only the hit's x and z count.
        Vec3 ref = Math.abs(normal.y) > 0.9 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 zAxis = ref.subtract(normal.scale(ref.dot(normal))).normalize();
        Vec3 xAxis = normal.cross(zAxis).normalize();
        return Math.atan2(hit.dot(xAxis), hit.dot(zAxis));
    }

    /**
     * The point at {@code angle} on a horizontal ring of {@code radius} around {@code center}.
     */
    public static Vec3 onRing(Vec3 center, double radius, double angle) {
        // Uses sin for x and cos for z to match atan2(x, z). Angle 0 lies on +Z, and angleAt's
        // result maps back to the hit's direction.
        return center.add(Math.sin(angle) * radius, 0, Math.cos(angle) * radius);
    }

}
