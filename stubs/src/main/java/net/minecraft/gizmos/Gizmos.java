// Stand-in for the game's debug gizmos: shapes added to the collection open on this thread; nothing is rasterized,
// each closed per-frame collection draws its shapes as text lines of the frame ("gizmo ...").
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static final ThreadLocal<List<GizmoProperties>> OPEN = new ThreadLocal<>();

    private Gizmos() {}

    /** A collection the gizmos added until it closes belong to. */
    public static final class TemporaryCollection implements AutoCloseable {
        private final List<GizmoProperties> previous = OPEN.get();
        public final List<GizmoProperties> gizmos = new ArrayList<>();

        public TemporaryCollection() { OPEN.set(gizmos); }

        @Override
        public void close() {
            OPEN.set(previous);
            for (GizmoProperties g : gizmos) net.minecraft.client.main.Host.text("gizmo " + g);
        }
    }

    private static GizmoProperties add(String shape) {
        GizmoProperties g = new GizmoProperties(shape);
        List<GizmoProperties> open = OPEN.get();
        if (open != null) open.add(g);
        return g;
    }

    private static String hex(int argb) { return String.format(Locale.ROOT, "#%08x", argb); }

    private static String v(Vec3 p) { return String.format(Locale.ROOT, "(%.2f %.2f %.2f)", p.x, p.y, p.z); }

    /**
     * Stroke width is left out of the text, though the game draws with it.
     */
    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return add(String.format(Locale.ROOT, "cuboid (%.2f %.2f %.2f)-(%.2f %.2f %.2f) stroke %s fill %s",
            box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, hex(style.stroke()), hex(style.fill())));
    }

    /**
     * The width is ignored here; the game draws the line that wide.
     */
    public static GizmoProperties line(Vec3 from, Vec3 to, int argb, float width) {
        return add("line " + v(from) + "-" + v(to) + " " + hex(argb));
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int argb) { return line(from, to, argb, 1.0F); }

    /**
     * Centring is not printed; the game honours it.
     */
    public static GizmoProperties billboardText(String text, Vec3 at, TextGizmo.Style style) {
        return add("text \"" + text + "\" " + v(at) + " " + hex(style.color()) + String.format(Locale.ROOT, " x%.2f", style.scale()));
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return add("rect " + v(a) + v(b) + v(c) + v(d) + " fill " + hex(style.fill()));
    }
}
