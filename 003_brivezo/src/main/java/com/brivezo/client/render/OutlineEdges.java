package com.brivezo.client.render;

import com.brivezo.schematic.compare.PendingCells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Merges cells' exposed faces into outline edges. Each exposed unit face is cut into its four
 * boundary unit edges; unit edges are deduplicated by (axis, line, position), their face bits
 * are OR-ed together, and consecutive unit edges on the same line with the same face bits are
 * joined into runs.
 */
final class OutlineEdges {

    /** A run of {@code length} unit edges along {@code axis} starting at {@code (x, y, z)};
     * {@code faces} is the union of the face bits of its unit edges.*/
    record Edge(int axis, int x, int y, int z, int length, int faces) {
    }

    private OutlineEdges() {
    }

    /** Builds the edges without cutting runs at tile boundaries. */
    static List<Edge> build(List<PendingCells.Cell> cells) {
        return build(cells, false);
    }

    /** {@code splitAtTiles}: a run is cut wherever a unit edge starts on a 16-cell tile boundary,
     * so adjacent tiles own their own edges.
     *
     * <p>Implementation: sort unit edges as packed longs {@code [axis|p 16|q 16|along 16]} plus
     * 6 face bits, then one linear pass merges consecutive units into runs. */
    static List<Edge> build(List<PendingCells.Cell> cells, boolean splitAtTiles) {
        // The first cell is the coordinate base, so an empty list must return before it is read.
        if (cells.isEmpty()) return List.of();

        // Coordinates are taken relative to the first cell and biased by BIAS into 16 bits, so
        // signed offsets order correctly under the plain sort.
        PendingCells.Cell first = cells.get(0);
        // Every cell must lie within −32768..32766 of the first on each axis, since the +1 face
        // planes need one more. Farther offsets wrap in the 16-bit mask and collide with other
        // edges.
        int bx = first.x(), by = first.y(), bz = first.z(); // cells are ABSOLUTE, not 0-based

        // An initial guess only: one cell can emit up to 24 keys (6 faces × 4 edges), and the
        // buffer doubles when full.
        Units u = new Units(cells.size() * 12);
        for (PendingCells.Cell c : cells) {
            int x = c.x() - bx, y = c.y() - by, z = c.z() - bz;
            int f = c.faces();
            if ((f & 1) != 0) xFace(u, x, y, z, 1);              // WEST  x
            if ((f & 2) != 0) xFace(u, x + 1, y, z, 2);          // EAST  x+1
            if ((f & 4) != 0) yFace(u, x, y, z, 4);              // DOWN  y
            if ((f & 8) != 0) yFace(u, x, y + 1, z, 8);          // UP    y+1
            if ((f & 16) != 0) zFace(u, x, y, z, 16);            // NORTH z
            if ((f & 32) != 0) zFace(u, x, y, z + 1, 32);        // SOUTH z+1
        }

        long[] keys = u.keys;
        // The face bits sit below the edge id, so copies of one unit edge land side by side, and
        // units on one line follow in along order.
        java.util.Arrays.sort(keys, 0, u.n);

        List<Edge> out = new ArrayList<>();
        // Unused while runLen is 0, which every merge test checks first.
        long runKey = -1;          // [axis | p | q | along] of the open run
        int runDirs = 0, runLen = 0;
        for (int i = 0; i < u.n; ) {
            long g = keys[i] >>> 6; // [axis|p|q|along] unit-edge id
            int dirs = 0;
            while (i < u.n && keys[i] >>> 6 == g) dirs |= (int) (keys[i++] & 63);
            // Merge while the unit edge continues the run on the same line with the same face
            // bits, and (when splitting) doesn't start on a tile boundary.
            if (runLen > 0 && g >>> 16 == runKey >>> 16
                    && (g & 0xFFFFL) == (runKey & 0xFFFFL) + runLen
                    && dirs == runDirs
                    && (!splitAtTiles || Math.floorMod((int) (g & 0xFFFFL) - BIAS + computeBase(g, bx, by, bz), 16) != 0)) {
                // When splitting, the absolute along coordinate is relative + base. A unit
                // starting at absolute 32 opens a new run even when it continues the previous one.
                runLen++;
                continue;
            }
            if (runLen > 0) out.add(edge(runKey, runLen, runDirs, bx, by, bz));
            runKey = g;
            runDirs = dirs;
            runLen = 1;
        }
        // Flushes the last open run.
        if (runLen > 0) out.add(edge(runKey, runLen, runDirs, bx, by, bz));
        return out;
    }

    /** Bias and mask of the 16-bit relative coordinates in a key. */
    private static final int BIAS = 32768,
            MASK = 0xFFFF;

    /** Growable buffer of packed unit-edge keys. */
    private static final class Units {
        long[] keys;
        int n;
        Units(int cap) { keys = new long[Math.max(16, cap)]; }
        void add(int axis, int p, int q, int along, int dir) {
            // keys.length is at least 16, so doubling always grows it.
            if (n == keys.length) keys = java.util.Arrays.copyOf(keys, n * 2);
            // Axis is 0 = x, 1 = y, 2 = z; p and q are the other two coordinates in x, y, z order,
            // as edge() decodes them.
            long g = (long) axis << 48 | ((long) (p + BIAS & MASK)) << 32 | ((long) (q + BIAS & MASK)) << 16
                    | (long) (along + BIAS & MASK);
            // dir is a single face bit (1..32), so it fits the low 6 bits.
            keys[n++] = ((g << 6) | dir);           // full [axis|p|q|along] edge id + its face bit
        }
    }

    // The four boundary unit edges of one exposed unit face, each tagged with the face's bit.
    // Identical edges from neighbouring faces share a key and are merged in build().
    private static void xFace(Units u, int px, int y, int z, int dir) { // exposed x = px plane
        // The face spans y..y+1 and z..z+1 on the px plane.
        u.add(1, px, z, y, dir);     // along y at z
        u.add(1, px, z + 1, y, dir); // along y at z+1
        u.add(2, px, y, z, dir);     // along z at y
        u.add(2, px, y + 1, z, dir); // along z at y+1
    }

    private static void yFace(Units u, int x, int py, int z, int dir) { // exposed y = py plane
        u.add(0, py, z, x, dir);     // along x at z
        u.add(0, py, z + 1, x, dir); // along x at z+1
        u.add(2, x, py, z, dir);     // along z at x
        u.add(2, x + 1, py, z, dir); // along z at x+1
    }

    private static void zFace(Units u, int x, int y, int pz, int dir) { // exposed z = pz plane
        u.add(0, y, pz, x, dir);     // along x at y
        u.add(0, y + 1, pz, x, dir); // along x at y+1
        u.add(1, x, pz, y, dir);     // along y at x
        u.add(1, x + 1, pz, y, dir); // along y at x+1
    }

    /** The base of {@code g}'s along coordinate — x, y or z base by the key's axis field. */
    private static int computeBase(long g, int bx, int by, int bz) {
        return switch ((int) (g >>> 48)) {
            case 0 -> bx;
            case 1 -> by;
            default -> bz;
        };
    }

    /** Packed tile key of an edge: the along coordinate floored to its 16-cell tile, and each
     * cross coordinate floored likewise after stepping one cell back when the edge's face bits
     * point to the negative side on that axis. */
    static long tile(Edge e) {
        int dir = e.faces();
        // Example: the WEST face (bit 1) of a cell at x = 16 lies on plane x = 16 and goes to tile
        // 0, the side it faces. The EAST face (bit 2) of cell 15 on the same plane goes to tile 1.
        // When both bits of an axis are set, there is no step back.
        int tx = e.axis() == 0 ? Math.floorDiv(e.x(), 16) : computePushed(e.x(), dir, 2, 1);
        int ty = e.axis() == 1 ? Math.floorDiv(e.y(), 16) : computePushed(e.y(), dir, 8, 4);
        int tz = e.axis() == 2 ? Math.floorDiv(e.z(), 16) : computePushed(e.z(), dir, 32, 16);
        return tileKey(tx, ty, tz);
    }

    private static int computePushed(int c, int dir, int pos, int neg) {
        int outward = ((dir & pos) != 0 ? 1 : 0)
                - (((dir & neg) != 0 ? 1 : 0));
        return Math.floorDiv(outward < 0 ? c - 1 : c, 16);
    }

    /** Tile key: 22|20|22 signed bits (±2M tile coords = ±32M blocks). */
    static long tileKey(int tx, int ty, int tz) {
        // Each field is masked to its width, so tile coordinates beyond ±2^21 on x or z, or ±2^19
        // on y, wrap.
        return ((long) (tx & 0x3FFFFF) << 42) | ((long) (ty & 0xFFFFF) << 22) | (tz & 0x3FFFFF);
    }

    static int tileX(long key) { return (int) (key >> 42); }
    /**
     * Moving y's top bit to bit 63 first makes the arithmetic right shift sign-extend it; tileX
     * and tileZ rely on the same shift.
     */
    static int tileY(long key) { return (int) ((key << 22) >> 44); }   // arithmetic shift: sign
    static int tileZ(long key) { return (int) ((key << 42) >> 42); }

    private static Edge edge(long g, int len, int dirs, int bx, int by, int bz) {
        int axis = (int) (g >>> 48);
        int p = (int) (g >>> 32 & MASK) - BIAS, q = (int) (g >>> 16 & MASK) - BIAS, a = (int) (g & MASK) - BIAS;
        return switch (axis) {
            case 0 -> new Edge(0, a + bx, p + by, q + bz, len, dirs);
            case 1 -> new Edge(1, p + bx, a + by, q + bz, len, dirs);
            default -> new Edge(2, p + bx, q + by, a + bz, len, dirs);
        };
    }
}
