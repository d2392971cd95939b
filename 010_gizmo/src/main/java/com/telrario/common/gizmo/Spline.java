package com.telrario.common.gizmo;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Distance questions about a line through points, measured flat (in the XZ plane). */
public final class Spline {

    /** How far the spot lies from the line, and the stretch it is nearest: the one from point {@code stretch} to the next. */
    public record Near(double distance, int stretch) {
    }

    private Spline() {
    }

    /** The stretch nearest {@code (x, z)} within {@code grab}, or {@code null} when none is that close (or there is no stretch). */
    public static Near nearest(List<Vec3> points, double x, double z, double grab) {
        Near best = null;
        for (int i = 0; i + 1 < points.size(); i++) {
            Vec3 a = points.get(i);
            Vec3 b = points.get(i + 1);
            double dx = b.x - a.x, dz = b.z - a.z;
            double len2 = dx * dx + dz * dz;
            // Project onto the stretch, clamped to its ends; a zero-length stretch is its start.
            double t = len2 == 0 ? 0 : Math.clamp(((x - a.x) * dx + (z - a.z) * dz) / len2, 0, 1);
            double d = Math.hypot(x - (a.x + t * dx), z - (a.z + t * dz));
            if (d <= grab && (best == null || d < best.distance())) best = new Near(d, i);
        }
        return best;
    }
}
