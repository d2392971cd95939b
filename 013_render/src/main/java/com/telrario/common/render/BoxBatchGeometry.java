/*
 * Splits a batch of boxes, occluders, quads and polylines into 16-block sections, then writes each
 * section's geometry into vertex consumers. split() places every item in the section that holds
 * its centre, and grows that section's running extents to the item's full size, so bounds can
 * reach past the section cube. place() tests a section's bounds against the frustum and the
 * view-space near plane. fill() and occluders() write quads in section-local coordinates, offset
 * by ox/oy/oz. lines() writes line vertices relative to a caller-given point, clips them at the
 * near plane and, when a frustum is given, culls segments by a lazily built 4x4x4 grid.
 */
package com.telrario.common.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class BoxBatchGeometry {
    /**
     * SIZE is the section edge in blocks, and every section origin is a multiple of it; CELLS is
     * the grid cells per axis, so each cell spans SIZE / CELLS = 4 blocks.
     */
    static final int SIZE = 16;
    static final int CELLS = 4;
    /**
     * Face bits as fill() uses them: D is minY, U is maxY, N is minZ, S is maxZ, W is minX and E
     * is maxX; all six together are 63.
     */
    private static final int D = 1;
    private static final int U = 2;
    private static final int N = 4;
    private static final int S = 8;
    private static final int W = 16;
    private static final int E = 32;
    /**
     * A view-space point counts as in front of the camera only when its z is below -NEAR.
     */
    static final float NEAR = 0.06f;

    private BoxBatchGeometry() {}

    /**
     * One straight piece of a polyline in world coordinates, carrying the line's colour, width and
     * on-top flag.
     */
    record Segment(Vec3 a, Vec3 b, int argb, float width, boolean onTop) {}

    /**
     * Holds the items whose centre falls in one SIZE cube; ox/oy/oz is that cube's minimum corner.
     * The min fields start at MAX_VALUE and the max fields at -MAX_VALUE, so the first include()
     * sets them, and bounds stays null until split() finishes.
     */
    static final class Section {
        final int ox;
        final int oy;
        final int oz;
        final List<WorldBoxes.Box> boxes = new ArrayList<>();
        final List<Segment> segments = new ArrayList<>();
        final List<WorldBoxes.Occluder> occluders = new ArrayList<>();
        final List<WorldBoxes.Quad> quads = new ArrayList<>();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        AABB bounds;
        /**
         * Both arrays are null until cells() runs; they are indexed x + CELLS * (y + CELLS * z),
         * and both hold null for cells that got no segment.
         */
        private List<Segment>[] cells;
        private AABB[] cellBounds;

        Section(int ox, int oy, int oz) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
        }

        /**
         * Takes the two corners in either order and widens the running extents to cover both.
         */
        private void include(double x0, double y0, double z0, double x1, double y1, double z1) {
            minX = Math.min(minX, Math.min(x0, x1));
            minY = Math.min(minY, Math.min(y0, y1));
            minZ = Math.min(minZ, Math.min(z0, z1));
            maxX = Math.max(maxX, Math.max(x0, x1));
            maxY = Math.max(maxY, Math.max(y0, y1));
            maxZ = Math.max(maxZ, Math.max(z0, z1));
        }

        // Lazily buckets segments into a CELLS^3 grid, each cell with its own bounds for frustum culling.
        private void cells() {
            // The grid is built once, so segments added after the first call are not bucketed;
            // split() must be finished before lines() is called with a frustum.
            if (cells != null) {
                return;
            }
            final int n = CELLS * CELLS * CELLS;
            final List<Segment>[] byCell = new List[n];
            final double[][] spans = new double[n][];
            for (var seg : segments) {
                // The cell comes from the segment midpoint, relative to the section origin. A
                // midpoint at ox + 9.5 gives floor(9.5 / 4) = 2, and cells (2, 0, 1) give index 2
                // + 4 * (0 + 4 * 1) = 18, within 0..63.
                int i = cell((seg.a().x + seg.b().x) / 2 - ox)
                        + CELLS * (cell((seg.a().y + seg.b().y) / 2 - oy)
                        + CELLS * cell((seg.a().z + seg.b().z) / 2 - oz));
                if (byCell[i] == null) {
                    byCell[i] = new ArrayList<>();
                    // Span layout is minX, minY, minZ, maxX, maxY, maxZ, starting inverted like
                    // the section extents.
                    spans[i] = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                            -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
                }
                byCell[i].add(seg);
                double[] span = spans[i];
                // Cell bounds cover whole segments, so they can extend beyond the 4-block cell
                // that the midpoint picked.
                span[0] = Math.min(span[0], Math.min(seg.a().x, seg.b().x));
                span[3] = Math.max(span[3], Math.max(seg.a().x, seg.b().x));
                span[1] = Math.min(span[1], Math.min(seg.a().y, seg.b().y));
                span[4] = Math.max(span[4], Math.max(seg.a().y, seg.b().y));
                span[2] = Math.min(span[2], Math.min(seg.a().z, seg.b().z));
                span[5] = Math.max(span[5], Math.max(seg.a().z, seg.b().z));
            }
            final AABB[] cellBoxes = new AABB[n];
            for (int i = 0; i < n; i++) {
                if (spans[i] != null) {
                    cellBoxes[i] = new AABB(spans[i][0], spans[i][1], spans[i][2], spans[i][3], spans[i][4],
                            spans[i][5]);
                }
            }
            // cells is assigned last because the guard above treats a non-null cells as a finished
            // build.
            cellBounds = cellBoxes;
            cells = byCell;
        }

        private static int cell(double d) {
            // SIZE / CELLS is integer division, giving 4, and the result is clamped to 0..CELLS-1.
            // For example, -0.2 floors to -1 and becomes 0, and 16.0 gives 4 and becomes 3.
            return Math.max(0, Math.min(CELLS - 1, (int) Math.floor(d / (double) (SIZE / CELLS))));
        }

        /**
         * For fill it looks at box fill alpha and quad alpha; otherwise it looks at box outline
         * alpha and any segment with a matching flag. Occluders never count, and alpha is the top
         * byte read with an unsigned shift.
         */
        boolean has(boolean fill, boolean onTop) {
            if (fill) {
                for (var b : boxes) {
                    if (b.onTop() == onTop && (b.fillArgb() >>> 24) != 0) {
                        return true;
                    }
                }
                for (var q : quads) {
                    if (q.onTop() == onTop && (q.argb() >>> 24) != 0) {
                        return true;
                    }
                }
                return false;
            }
            for (var b : boxes) {
                if (b.onTop() == onTop && (b.outlineArgb() >>> 24) != 0) {
                    return true;
                }
            }
            for (var s : segments) {
                if (s.onTop() == onTop) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Null entries are skipped, as are occluders with no face bits. A quad is placed by the
     * midpoint of its a-c diagonal, and each polyline segment is placed on its own, so one line
     * can span several sections. The returned collection is the map's values view.
     */
    static Collection<Section> split(WorldBoxes.Batch batch) {
        final Map<Long, Section> out = new HashMap<>();
        for (var b : batch.boxes()) {
            if (b == null || b.box() == null) {
                continue;
            }
            var a = b.box();
            var s = section(out, (a.minX + a.maxX) / 2, (a.minY + a.maxY) / 2, (a.minZ + a.maxZ) / 2);
            s.boxes.add(b);
            s.include(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ);
        }
        for (var o : batch.occluders()) {
            if (o == null || o.box() == null || o.faces() == 0) {
                continue;
            }
            var a = o.box();
            var s = section(out, (a.minX + a.maxX) / 2, (a.minY + a.maxY) / 2, (a.minZ + a.maxZ) / 2);
            s.occluders.add(o);
            s.include(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ);
        }
        for (var q : batch.quads()) {
            if (q == null) {
                continue;
            }
            var s = section(out, (q.a().x + q.c().x) / 2, (q.a().y + q.c().y) / 2, (q.a().z + q.c().z) / 2);
            s.quads.add(q);
            for (var v : new Vec3[]{q.a(), q.b(), q.c(), q.d()}) {
                s.include(v.x, v.y, v.z, v.x, v.y, v.z);
            }
        }
        for (var l : batch.lines()) {
            if (l == null) {
                continue;
            }
            WorldLines.forEachSegment(l, (a, b) -> {
                var s = section(out, (a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
                s.segments.add(new Segment(a, b, l.argb(), l.width(), l.onTop()));
                s.include(a.x, a.y, a.z, b.x, b.y, b.z);
            });
        }
        // Every section made by section() receives an item at once, so its min never exceeds its
        // max here.
        for (var s : out.values()) {
            s.bounds = new AABB(s.minX, s.minY, s.minZ, s.maxX, s.maxY, s.maxZ);
        }
        return out.values();
    }

    private static Section section(Map<Long, Section> sections, double x, double y, double z) {
        // The value is floored before floorDiv so that negatives round down: x = -0.5 gives floor
        // -1, then floorDiv(-1, 16) = -1 and origin -16, whereas a plain int cast would give
        // section 0.
        final int sx = Math.floorDiv((int) Math.floor(x), SIZE);
        final int sy = Math.floorDiv((int) Math.floor(y), SIZE);
        final int sz = Math.floorDiv((int) Math.floor(z), SIZE);
        // Packs section coordinates into one key: 22 bits x, 20 bits y, 22 bits z.
        final long key = (long) (sx & 0x3FFFFF) << 42 | (long) (sy & 0xFFFFF) << 22 | (long) (sz & 0x3FFFFF);
        // The origin is the section coordinates times SIZE; for example, sy = 4 gives oy = 64.
        return sections.computeIfAbsent(key, k -> new Section(sx * SIZE, sy * SIZE, sz * SIZE));
    }

    /**
     * SKIP means nothing is drawn, BAKED means every bounds corner is in front of the near plane,
     * and CLIPPED means the corners straddle it.
     */
    enum Place {
        SKIP,
        BAKED,
        CLIPPED
    }

    /**
     * A null frustum skips only the frustum test; the near-plane test always runs.
     */
    static Place place(Section s, Vec3 cam, Matrix4f view, Frustum frustum) {
        if (frustum != null && !frustum.isVisible(s.bounds)) {
            return Place.SKIP;
        }
        // Counts bounding box corners in front of the near plane in view space.
        int front = 0;
        // Bits 0, 1 and 2 of k pick min or max on x, y and z, so k = 0..7 visits all eight
        // corners. The dot product with m02, m12, m22 and m32 is the view-space z of corner - cam.
        // If all 8 corners are in front, the result is BAKED; if none are, SKIP; otherwise
        // CLIPPED.
        for (int k = 0; k < 8; k++) {
            float vx = (float) (((k & 1) == 0 ? s.minX : s.maxX) - cam.x);
            float vy = (float) (((k & 2) == 0 ? s.minY : s.maxY) - cam.y);
            float vz = (float) (((k & 4) == 0 ? s.minZ : s.maxZ) - cam.z);
            if (view.m02() * vx + view.m12() * vy + view.m22() * vz + view.m32() < -NEAR) {
                front++;
            }
        }
        return front == 8 ? Place.BAKED : front == 0 ? Place.SKIP : Place.CLIPPED;
    }

    /**
     * Writes four vertices per enabled box face, plus one quad per quad item, only for items whose
     * flag equals onTop and whose alpha is nonzero. Coordinates are relative to the section
     * origin.
     */
    static void fill(VertexConsumer vc, Section s, boolean onTop) {
        for (var b : s.boxes) {
            int c = b.fillArgb();
            if (b.onTop() != onTop || (c >>> 24) == 0) {
                continue;
            }
            var a = b.box();
            float x0 = (float) (a.minX - s.ox);
            float y0 = (float) (a.minY - s.oy);
            float z0 = (float) (a.minZ - s.oz);
            float x1 = (float) (a.maxX - s.ox);
            float y1 = (float) (a.maxY - s.oy);
            float z1 = (float) (a.maxZ - s.oz);
            int f = b.faces();
            if ((f & N) != 0) {
                emitQuad(vc, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, c);
            }
            if ((f & S) != 0) {
                emitQuad(vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, c);
            }
            if ((f & D) != 0) {
                emitQuad(vc, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, c);
            }
            if ((f & U) != 0) {
                emitQuad(vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, c);
            }
            if ((f & W) != 0) {
                emitQuad(vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, c);
            }
            if ((f & E) != 0) {
                emitQuad(vc, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, c);
            }
        }
        for (var q : s.quads) {
            int c = q.argb();
            if (q.onTop() != onTop || (c >>> 24) == 0) {
                continue;
            }
            emitQuad(vc,
                    (float) (q.a().x - s.ox), (float) (q.a().y - s.oy), (float) (q.a().z - s.oz),
                    (float) (q.b().x - s.ox), (float) (q.b().y - s.oy), (float) (q.b().z - s.oz),
                    (float) (q.c().x - s.ox), (float) (q.c().y - s.oy), (float) (q.c().z - s.oz),
                    (float) (q.d().x - s.ox), (float) (q.d().y - s.oy), (float) (q.d().z - s.oz), c);
        }
    }

    /**
     * Every occluder face with its bit set is written in opaque white, whatever the on-top flag,
     * in the same section-local space as fill().
     */
    static void occluders(VertexConsumer vc, Section s) {
        for (var o : s.occluders) {
            int f = o.faces();
            var a = o.box();
            float x0 = (float) (a.minX - s.ox);
            float y0 = (float) (a.minY - s.oy);
            float z0 = (float) (a.minZ - s.oz);
            float x1 = (float) (a.maxX - s.ox);
            float y1 = (float) (a.maxY - s.oy);
            float z1 = (float) (a.maxZ - s.oz);
            final int c = 0xFFFFFFFF;
            if ((f & N) != 0) {
                emitQuad(vc, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, c);
            }
            if ((f & S) != 0) {
                emitQuad(vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, c);
            }
            if ((f & D) != 0) {
                emitQuad(vc, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, c);
            }
            if ((f & U) != 0) {
                emitQuad(vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, c);
            }
            if ((f & W) != 0) {
                emitQuad(vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, c);
            }
            if ((f & E) != 0) {
                emitQuad(vc, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, c);
            }
        }
    }

    /**
     * Draws without segment culling and discards the count.
     */
    static void lines(VertexConsumer vc, Section s, boolean onTop, double rx, double ry, double rz, Matrix4f view) {
        lines(vc, s, onTop, rx, ry, rz, view, null);
    }

    /**
     * Coordinates are relative to (rx, ry, rz), not the section origin. Box outlines are never
     * culled here; only segments go through the frustum grid. The count returned is the number of
     * segments in the walked cells, including those emitSegment skips for a different on-top flag.
     */
    static int lines(VertexConsumer vc, Section s, boolean onTop, double rx, double ry, double rz, Matrix4f view,
            Frustum frustum) {
        for (var b : s.boxes) {
            int c = b.outlineArgb();
            if (b.onTop() != onTop || (c >>> 24) == 0) {
                continue;
            }
            var a = b.box();
            float x0 = (float) (a.minX - rx);
            float y0 = (float) (a.minY - ry);
            float z0 = (float) (a.minZ - rz);
            float x1 = (float) (a.maxX - rx);
            float y1 = (float) (a.maxY - ry);
            float z1 = (float) (a.maxZ - rz);
            float w = b.width();
            int f = b.faces();
            // An edge is drawn when either of its two adjacent faces is enabled.
            if ((f & (D | N)) != 0) {
                // For example, with faces = N (4) only, the four edges at minZ are drawn, and no
                // edge that lies only on S, D or U is.
                line(vc, view, x0, y0, z0, x1, y0, z0, c, w);
            }
            if ((f & (U | N)) != 0) {
                line(vc, view, x0, y1, z0, x1, y1, z0, c, w);
            }
            if ((f & (D | S)) != 0) {
                line(vc, view, x0, y0, z1, x1, y0, z1, c, w);
            }
            if ((f & (U | S)) != 0) {
                line(vc, view, x0, y1, z1, x1, y1, z1, c, w);
            }
            if ((f & (W | N)) != 0) {
                line(vc, view, x0, y0, z0, x0, y1, z0, c, w);
            }
            if ((f & (E | N)) != 0) {
                line(vc, view, x1, y0, z0, x1, y1, z0, c, w);
            }
            if ((f & (W | S)) != 0) {
                line(vc, view, x0, y0, z1, x0, y1, z1, c, w);
            }
            if ((f & (E | S)) != 0) {
                line(vc, view, x1, y0, z1, x1, y1, z1, c, w);
            }
            if ((f & (W | D)) != 0) {
                line(vc, view, x0, y0, z0, x0, y0, z1, c, w);
            }
            if ((f & (E | D)) != 0) {
                line(vc, view, x1, y0, z0, x1, y0, z1, c, w);
            }
            if ((f & (W | U)) != 0) {
                line(vc, view, x0, y1, z0, x0, y1, z1, c, w);
            }
            if ((f & (E | U)) != 0) {
                line(vc, view, x1, y1, z0, x1, y1, z1, c, w);
            }
        }
        // With no frustum, every segment is walked and the count is the full list size.
        if (frustum == null) {
            for (var seg : s.segments) {
                emitSegment(vc, seg, onTop, rx, ry, rz, view);
            }
            return s.segments.size();
        }
        // The first call with a frustum builds the grid, and later calls reuse it.
        s.cells();
        int written = 0;
        for (int i = 0; i < s.cells.length; i++) {
            var cell = s.cells[i];
            // cellBounds[i] is null exactly when cells[i] is, so the null check must come first.
            if (cell == null || !frustum.isVisible(s.cellBounds[i])) {
                continue;
            }
            for (var seg : cell) {
                emitSegment(vc, seg, onTop, rx, ry, rz, view);
            }
            written += cell.size();
        }
        return written;
    }

    private static void emitSegment(VertexConsumer vc, Segment g, boolean onTop, double rx, double ry, double rz,
            Matrix4f view) {
        if (g.onTop() != onTop) {
            return;
        }
        line(vc, view,
                (float) (g.a().x - rx), (float) (g.a().y - ry), (float) (g.a().z - rz),
                (float) (g.b().x - rx), (float) (g.b().y - ry), (float) (g.b().z - rz),
                g.argb(), g.width());
    }

    /**
     * Writes only position and colour for each of the four vertices, in the order given.
     */
    private static void emitQuad(VertexConsumer buf,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz,
            int argb) {
        buf.addVertex(ax, ay, az).setColor(argb);
        buf.addVertex(bx, by, bz).setColor(argb);
        buf.addVertex(cx, cy, cz).setColor(argb);
        buf.addVertex(dx, dy, dz).setColor(argb);
    }

    /**
     * A segment becomes two vertices that share the colour, width, and the unit direction a-to-b
     * stored as the normal. A null view turns off near-plane clipping.
     */
    private static void line(VertexConsumer vc, Matrix4f view, float ax, float ay, float az, float bx, float by,
            float bz, int argb, float width) {
        if (view != null) {
            // Clips the segment against the near plane in view space.
            float za = view.m02() * ax + view.m12() * ay + view.m22() * az + view.m32();
            float zb = view.m02() * bx + view.m12() * by + view.m22() * bz + view.m32();
            boolean aIn = za < -NEAR;
            boolean bIn = zb < -NEAR;
            if (!aIn && !bIn) {
                return;
            }
            if (!aIn || !bIn) {
                // The endpoint behind the plane is replaced by the point where view z equals
                // -NEAR; zb - za is nonzero because exactly one end is in front. For example, with
                // za = -2 and zb = 1, t = (-0.06 + 2) / 3 ≈ 0.647.
                float t = (-NEAR - za) / (zb - za);
                float cx = ax + (bx - ax) * t;
                float cy = ay + (by - ay) * t;
                float cz = az + (bz - az) * t;
                if (aIn) {
                    bx = cx;
                    by = cy;
                    bz = cz;
                } else {
                    ax = cx;
                    ay = cy;
                    az = cz;
                }
            }
        }
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        // For a zero-length segment, len is 0 and the normal stays (0, 0, 0).
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 0) {
            dx /= len;
            dy /= len;
            dz /= len;
        }
        vc.addVertex(ax, ay, az).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
        vc.addVertex(bx, by, bz).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
    }
}
