package com.brivezo.client.render;

import com.brivezo.schematic.compare.PendingCells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bins packed cells by their 16-cell tile; cells on a tile's border are also added to the
 * neighbouring tiles. {@link OutlineEdges} then merges edges within each tile's bucket.*/
final class OutlineTiles {
    private OutlineTiles() {
    }

    /** Append buffer of packed {@code x, y, z, faces} quads plus an order-independent hash. */
    static final class Bucket {
        int[] cells = new int[32];
        int n;
        long hash;

        void add(int x, int y, int z, int faces) {
            // Grows before the four writes, so a quad is never split across a resize.
            if (this.n + 4 > cells.length) cells = Arrays.copyOf(cells, cells.length * 2);
            this.cells[this.n++] = x;
            this.cells[this.n++] = y;
            this.cells[this.n++] = z;
            this.cells[this.n++] = faces;
            // Per-cell mix, summed so the hash doesn't depend on insertion order.
            long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L ^ ((long) faces) << 58;
            h ^= h >>> 31;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 29;
            this.hash += h;
        }

        int count() {
            return this.n / 4;
        }
    }

    // Per axis, a cell at tile-local 0 also goes to the tile below and one at 15 to the tile
    // above; cells on several borders also go to the diagonal tiles.
    static Map<Long, Bucket> bucket(java.util.List<int[]> packed) {
        Map<Long, Bucket> out = new HashMap<>();
        for (int[] a : packed) {
            // A trailing partial quad is ignored.
            for (int i = 0; i + 3 < a.length; i += 4) {
                int x = a[i], y = a[i + 1], z = a[i + 2], f = a[i + 3];
                // The shift and the mask floor for negatives too: x = −1 is tile −1, local 15.
                int tx = x >> 4, ty = y >> 4, tz = z >> 4;
                int dx = (x & 15) == 0 ? -1 : (x & 15) == 15 ? 1 : 0;
                int dy = (y & 15) == 0 ? -1 : (y & 15) == 15 ? 1 : 0;
                int dz = (z & 15) == 0 ? -1 : (z & 15) == 15 ? 1 : 0;
                // {0} plus the neighbour offset on each border axis.
                for (int ax = 0; ax <= (dx != 0 ? 1 : 0); ax++)
                    for (int ay = 0; ay <= (dy != 0 ? 1 : 0); ay++)
                        for (int az = 0; az <= (dz != 0 ? 1 : 0); az++)
                            out.computeIfAbsent(OutlineEdges.tileKey(tx + ax * dx, ty + ay * dy, tz + az * dz), k -> new Bucket())
                                    .add(x, y, z, f);
            }
        }
        return out;
    }

    /** ONE tile's bucket by a linear range-filtered scan: the one-cell border dilation covers
     * exactly [x0-1..x0+16] (and likewise on y and z) around the tile origin, so this is the same
     * bucket `bucket()` builds for the key. */
    static Bucket bucketFor(long tile, java.util.List<int[]> packed) {
        int x0 = OutlineEdges.tileX(tile) << 4, y0 = OutlineEdges.tileY(tile) << 4, z0 = OutlineEdges.tileZ(tile) << 4;
        Bucket b = new Bucket();
        for (int[] a : packed) {
            for (int i = 0; i + 3 < a.length; i += 4) {
                int x = a[i], y = a[i + 1], z = a[i + 2];
                // x0 − 1 is local 15 of the tile below and x0 + 16 is local 0 of the tile above;
                // these are the border cells bucket() copies into this tile.
                if (x < x0 - 1 || x > x0 + 16 || y < y0 - 1 || y > y0 + 16 || z < z0 - 1 || z > z0 + 16) continue;
                b.add(x, y, z, a[i + 3]);
            }
        }
        return b;
    }

    /** One tile's mesh: the edges whose tile key is this tile, plus the cells that lie inside it. */
    record Tile(java.util.List<OutlineEdges.Edge> edges, java.util.List<PendingCells.Cell> cells) {
        boolean isEmpty() {
            return edges.isEmpty() && cells.isEmpty();
        }
    }

    /** Builds a tile's mesh from its bucket (from `bucketFor(...)` or `bucket(...)`). Edges are
     * merged over all bucket cells, split at tile boundaries, and kept only when they belong to
     * this tile. */
    static Tile build(long tile, Bucket b) {
        int tx = OutlineEdges.tileX(tile), ty = OutlineEdges.tileY(tile), tz = OutlineEdges.tileZ(tile);
        java.util.List<PendingCells.Cell> all = new java.util.ArrayList<>(b.count()), own = new java.util.ArrayList<>(b.count());
        for (int i = 0; i < b.n; i += 4) {
            PendingCells.Cell c = new PendingCells.Cell(b.cells[i], b.cells[i + 1], b.cells[i + 2], b.cells[i + 3]);
            all.add(c);
            // own holds only the cells inside the tile; border cells from neighbours only feed the
            // edge merge.
            if (c.x() >> 4 == tx && c.y() >> 4 == ty && c.z() >> 4 == tz) own.add(c);
        }
        java.util.List<OutlineEdges.Edge> edges = new java.util.ArrayList<>();
        // Merging over the border cells as well makes the face bits and runs at a tile edge match
        // the neighbour's. The tile filter then gives each edge to exactly one tile.
        for (OutlineEdges.Edge e : OutlineEdges.build(all, true))
            if (OutlineEdges.tile(e) == tile) edges.add(e);
        return new Tile(edges, own);
    }
}
