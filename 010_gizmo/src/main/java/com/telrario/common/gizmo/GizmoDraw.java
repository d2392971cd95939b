package com.telrario.common.gizmo;

import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldLines;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The render call list a tool shows — line segments, boxes and quads — built up and then shown as
 * the tool's whole world batch. Showing a call list equal to the one already shown does nothing;
 * any change publishes a new batch version under the same owner key.
 */
public final class GizmoDraw {
    /** The three axis colours. */
    public static final int X_RED = 0xFF5151, Y_GREEN = 0x5BD15B, Z_BLUE = 0x5B8DFF;
    /** Hover indicator colour. */
    public static final int HOVER = 0xFFE066;
    /** Center handle colour. */
    public static final int CENTER = 0xECECEC;
    /** Line, tight and point colours. */
    public static final int LINE = 0x63AAEC, TIGHT = 0xFF6060, POINT = 0xFFFFFF;

    /** Colour for an axis channel: 0 = x (red), 1 = y (green), 2 = z (blue). */
    public static int axisColor(int axis) {
        // Any value other than 0 or 1 gives blue, including the -1 that non-axis handles carry.
        return axis == 0 ? X_RED : axis == 1 ? Y_GREEN : Z_BLUE;
    }
    private final List<WorldBoxes.Box> boxes = new ArrayList<>();
    private final List<WorldLines.Line> lines = new ArrayList<>();
    private final List<WorldBoxes.Quad> quads = new ArrayList<>();

    /** Draws every handle; the one matching {@code hover} is drawn in the hover state. */
    public GizmoDraw handles(List<Handle> handles, Handle hover, int color) {
        // same() is false for a null hover, so with nothing hovered every handle draws normally.
        for (Handle h : handles) handle(h, h.same(hover), color);
        return this;
    }

    // -- handle glyphs ------------------------------------------------------------------

    /** Draws one handle glyph. */
    public GizmoDraw handle(Handle h, boolean hovered, int color) {
        switch (h.kind()) {
            case CORNER -> cube(h.anchor(), h.size() * (hovered ? 0.9 : 0.6),
                    hovered ? HOVER : color, hovered ? 2.5f : 1.5f, 0xCC);

            case AXIS -> arrow(h.anchor(), h.arrowTip(), h.size(),
                    hovered ? HOVER : axisColor(h.axis()), hovered ? 4f : 2.5f);

            case PLANE -> {
                int ringArgb = hovered ? HOVER : axisColor(h.normalAxis());
                Vec3 c = h.planeCenter();
                Vec3 u = h.axisDir(h.axis()).scale(h.size() * Handle.PLANE_HALF);
                Vec3 v = h.axisDir(h.axis2()).scale(h.size() * Handle.PLANE_HALF);
                // The corners are c -u -v, c +u -v, c +u +v and c -u +v, so the outline walks the
                // square in order. The side is 2 * PLANE_HALF sizes, and the fill reuses the ring
                // colour at alpha 0x40, or 0x66 when hovered.
                quad(c.subtract(u).subtract(v), c.add(u).subtract(v), c.add(u).add(v), c.subtract(u).add(v),
                        0xFF000000 | ringArgb, hovered ? 2f : 1f,
                        (hovered ? 0x66 : 0x40) << 24 | ringArgb, true);
            }

            case CENTER -> cube(h.anchor(), h.size() * 0.9,
                    hovered ? HOVER : CENTER, hovered ? 2.5f : 1.5f, 0x55);

            case ARC -> {
                // The arc itself, drawn through its sample points.
                List<Vec3> arc = h.arcPoints();
                int argb = 0xFF000000 | (hovered ? HOVER : Y_GREEN);
                line(arc, argb, hovered ? 5f : 3.5f, true);
                // Vertical ticks at both ends of the arc.
                Vec3 cap = new Vec3(0, h.size() * 0.8, 0);
                // arcPoints always returns ARC_POINTS (13) points, so the first and last both
                // exist.
                line(List.of(arc.get(0).add(cap), arc.get(0), arc.get(0).subtract(cap)),
                        argb, hovered ? 4f : 2.5f, true);
                Vec3 end = arc.get(arc.size() - 1);
                line(List.of(end.add(cap), end, end.subtract(cap)), argb, hovered ? 4f : 2.5f, true);
            }

            case RING -> {
                // A filled band around the ring radius, outlined on both rims.
                band(h.anchor(), h.ringRadius(), h.size() * (hovered ? 1.1 : 0.8),
                        (hovered ? 0xEE : 0xBB) << 24 | (hovered ? HOVER : color),
                        0xFF000000 | (hovered ? HOVER : color), hovered ? 3f : 2f);
            }
        }
        return this;
    }

    /** Point markers: a larger cube for the hovered point, a mid-size one for the selected, small boxes for the rest. */
    public GizmoDraw points(List<Vec3> at, int selected, int hovered, Vec3 eye) {
        for (int i = 0; i < at.size(); i++) {
            Vec3 pt = at.get(i);
            // The 0.08 floor wins while size * 0.3 is smaller, that is below size 0.27 (about 15
            // blocks away); at 10 blocks size is 0.18 and half is 0.08.
            double half = Math.max(0.08, Handles.size(pt, eye) * 0.3);
            // Hover is tested first, so a point that is both hovered and selected draws as
            // hovered.
            if (i == hovered) {
                cube(pt, half * 1.4, HOVER, 2f, 0x99);
            } else if (i == selected) {
                cube(pt, half * 1.15, LINE, 2f, 0x88);
            } else {
                // Unselected points: white boxes with a faint fill.
                boxes.add(new WorldBoxes.Box(new AABB(
                        pt.x - half, pt.y - half, pt.z - half, pt.x + half, pt.y + half, pt.z + half),
                        0xB0FFFFFF, 1.5f, 0x30FFFFFF, true));
            }
        }
        return this;
    }

    /** A polyline through {@code pts}, {@code argb}, {@code width} px, visible {@code onTop}. */
    public GizmoDraw line(List<Vec3> pts, int argb, float width, boolean onTop) {
        // A polyline with fewer than two points is dropped. The copy keeps later changes to pts
        // out of the list.
        if (pts.size() >= 2) lines.add(new WorldLines.Line(List.copyOf(pts), false, argb, width, onTop));
        return this;
    }

    /** A cube of half-size {@code half} around {@code c}: opaque edges, fill at {@code fillAlpha}. */
    public GizmoDraw cube(Vec3 c, double half, int rgb, float width, int fillAlpha) {
        // fillAlpha is shifted into the top byte, so it must lie in 0..255; the edges are forced
        // opaque.
        boxes.add(new WorldBoxes.Box(new AABB(
                c.x - half, c.y - half, c.z - half, c.x + half, c.y + half, c.z + half),
                0xFF000000 | rgb, width, fillAlpha << 24 | rgb, true));
        return this;
    }

    /** A world-size arrow: shaft, a square head rim and four head spokes, all as lines. */
    public GizmoDraw arrow(Vec3 from, Vec3 tip, double size, int rgb, float width) {
        return arrow(from, tip, size, 0xFF000000 | rgb, width, true);
    }

    /** The arrow with full colour control and a choice between drawing on top or occluded. */
    public GizmoDraw arrow(Vec3 from, Vec3 tip, double size, int argb, float width, boolean onTop) {
        lines.add(new WorldLines.Line(List.of(from, tip), false, argb, width, onTop));
        Vec3 dir = tip.subtract(from).normalize();
        // The helper vector must not be near-parallel to dir, or the cross product would collapse;
        // mostly vertical shafts use x.
        Vec3 side = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(side).normalize().scale(size * 0.45);
        // v is perpendicular to both dir and u, so the rim is a square across the shaft.
        Vec3 v = dir.cross(u).normalize().scale(size * 0.45);
        // The head base sits 1.4 sizes back from the tip.
        Vec3 base = tip.subtract(dir.scale(size * 1.4));
        List<Vec3> rim = List.of(base.add(u), base.add(v), base.subtract(u), base.subtract(v));
        lines.add(new WorldLines.Line(rim, true, argb, width, onTop));
        for (Vec3 r : rim) lines.add(new WorldLines.Line(List.of(r, tip), false, argb, width, onTop));
        return this;
    }

    /** A full horizontal circle of {@code radius} about {@code c}. */
    public GizmoDraw ring(Vec3 c, double radius, int rgb, float width) {
        List<Vec3> pts = new ArrayList<>();
        // 56 segments, about 6.4 degrees each.
        int seg = 56;
        for (int i = 0; i < seg; i++) {
            double a = 2 * Math.PI * i / seg;
            pts.add(com.telrario.common.gizmo.RotateDrag.onRing(c, radius, a));
        }
        lines.add(new WorldLines.Line(pts, true, 0xFF000000 | rgb, width, true));
        return this;
    }

    /**
     * A flat band {@code width} wide centred on a circle of {@code radius} about {@code c}: filled
     * with one quad per segment and outlined along its inner and outer rims.
     */
    public GizmoDraw band(Vec3 c, double radius, double width, int fillArgb, int edgeArgb,
            float edgeWidth) {
        // For example radius 7.5 and width 0.8 give rims at 7.1 and 7.9.
        double in = radius - width / 2, out = radius + width / 2;
        int seg = 56;
        List<Vec3> rimIn = new ArrayList<>(), rimOut = new ArrayList<>();
        for (int k = 0; k < seg; k++) {
            // For the last segment a1 is 2 pi, so the fill closes back onto the first segment's
            // edge.
            double a0 = 2 * Math.PI * k / seg, a1 = 2 * Math.PI * (k + 1) / seg;
            quads.add(new WorldBoxes.Quad(com.telrario.common.gizmo.RotateDrag.onRing(c, in, a0),
                    com.telrario.common.gizmo.RotateDrag.onRing(c, out, a0),
                    com.telrario.common.gizmo.RotateDrag.onRing(c, out, a1),
                    com.telrario.common.gizmo.RotateDrag.onRing(c, in, a1),
                    fillArgb, true));
            rimIn.add(com.telrario.common.gizmo.RotateDrag.onRing(c, in, a0));
            rimOut.add(com.telrario.common.gizmo.RotateDrag.onRing(c, out, a0));
        }
        lines.add(new WorldLines.Line(rimIn, true, edgeArgb, edgeWidth, true));
        lines.add(new WorldLines.Line(rimOut, true, edgeArgb, edgeWidth, true));
        return this;
    }

    /** A filled ring sector between angles {@code a0} and {@code a1}, one quad per 6 degrees at most. */
    public GizmoDraw sector(Vec3 c, double inner, double out, double a0, double a1,
            int fillArgb) {
        // The sign of a1 - a0 is kept, so the sector follows the given direction. 100 degrees
        // gives ceil(16.7) = 17 quads; a zero span still gives one.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(Math.toDegrees(a1 - a0)) / 6.0));
        for (int i = 0; i < steps; i++) {
            double s0 = a0 + (a1 - a0) * i / steps, s1 = a0 + (a1 - a0) * (i + 1) / steps;
            quads.add(new WorldBoxes.Quad(com.telrario.common.gizmo.RotateDrag.onRing(c, inner, s0),
                    com.telrario.common.gizmo.RotateDrag.onRing(c, out, s0),
                    com.telrario.common.gizmo.RotateDrag.onRing(c, out, s1),
                    com.telrario.common.gizmo.RotateDrag.onRing(c, inner, s1), fillArgb, true));
        }
        return this;
    }

    /** A quad: fill and closed outline, each skipped when its alpha is zero. */
    public GizmoDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int strokeArgb, float width,
            int fillArgb, boolean onTop) {
        // >>> 24 reads the alpha without sign extension, so 0xFF alphas (negative ints) are
        // non-zero here.
        if (fillArgb >>> 24 != 0) quads.add(new WorldBoxes.Quad(a, b, c, d, fillArgb, onTop));
        if (strokeArgb >>> 24 != 0)
            lines.add(new WorldLines.Line(List.of(a, b, c, d), true, strokeArgb, width, onTop));
        return this;
    }

    /** A world-size box: edges in {@code strokeArgb}, fill in {@code fillArgb}. */
    public GizmoDraw box(AABB box, int strokeArgb, float width,
            int fillArgb, boolean onTop) {
        boxes.add(new WorldBoxes.Box(box, strokeArgb, width, fillArgb, onTop));
        return this;
    }

    /** True when nothing was drawn. */
    public boolean isEmpty() {
        return boxes.isEmpty() && lines.isEmpty() && quads.isEmpty();
    }

    // -- persistent display ---------------------------------------------------------------------

    /** Everything currently shown, per owner — re-publishing equal content is a visual no-op. */
    private record Shown(List<WorldBoxes.Box> boxes, List<WorldLines.Line> lines,
            List<WorldBoxes.Quad> quads, long version) {}

    private static final Map<String, Shown> SHOWN = new ConcurrentHashMap<>();
    /**
     * A single counter shared by every owner; each publish takes the next value.
     */
    private static long versions;

    /**
     * Shows this call list as {@code owner}'s whole batch; the version only bumps when the content
     * changed, so a tool's new frame replaces its old one.
     */
    public void show(String owner) {
        Shown current = SHOWN.get(owner);
        // Equal content keeps the old version, so the renderer sees no change.
        if (current != null && current.boxes.equals(boxes) && current.lines.equals(lines)
                && current.quads.equals(quads)) return;
        // Copies, so later drawing on this builder cannot change what is shown.
        var next = new Shown(List.copyOf(boxes), List.copyOf(lines),
                List.copyOf(quads), ++versions);
        SHOWN.put(owner, next);
        // The supplier reads SHOWN on each call, so it returns the latest content for the owner,
        // or null once hide has removed it.
        WorldBoxes.batch(owner, () -> {
            var c = SHOWN.get(owner);
            return c == null ? null : new WorldBoxes.Batch(c.version,
                    c.boxes, c.lines, List.of(), c.quads);
        });
    }

    /** Clears an owner's display; forgets the bookkeeping so the next show publishes fresh. */
    public static void hide(String owner) {
        // WorldBoxes is cleared only if this owner had shown something.
        if (SHOWN.remove(owner) != null) WorldBoxes.clear(owner);
    }

    /** Structural equality on every primitive. */
    @Override
    public boolean equals(Object o) {
        // Lists compare element by element, so the same primitives drawn in a different order are
        // not equal.
        return o instanceof GizmoDraw d && d.boxes.equals(boxes) && d.lines.equals(lines)
                && d.quads.equals(quads);
    }

    /** Consistent with {@link #equals}. */
    @Override
    public int hashCode() {
        return Objects.hash(boxes, lines, quads);
    }
}
