package com.brivezo.schematic.compare;

import com.brivezo.schematic.Placement;

/**
 * Checks whether every chunk under a part of a placed layout passes a per-chunk check.
 */
public final class ChunkCover {

    private ChunkCover() {
    }

    /**
     * Whether every chunk under one 16×16 section of the layout passes the check. The section is
     * clamped to the layout and its two corners transformed into world space; a section wholly
     * outside the layout answers {@code false}.
     */
    public static boolean section(Placement.Rotation rotation, boolean mirrored, int width, int length,
                                  int originX, int originZ, int secX, int secZ, ChunkCheck mine) {
        // Section index to layout coordinates: secX=2 covers x 32..47, cut at width-1.
        int x0 = secX << 4;
        int z0 = secZ << 4;
        int x1 = Math.min(x0 + 15, width - 1);
        int z1 = Math.min(z0 + 15, length - 1);
        // A section starting past the layout's edge covers nothing.
        if (x0 > x1 || z0 > z1) return false;

        FootprintTransform.XZ a = FootprintTransform.apply(rotation, mirrored, width, length, x0, z0);
        FootprintTransform.XZ b = FootprintTransform.apply(rotation, mirrored, width, length, x1, z1);
        // Rotation or mirroring can swap which corner is smaller, so min and max are taken on each
        // axis.
        return all(originX + Math.min(a.x(), b.x()), originZ + Math.min(a.z(), b.z()),
                originX + Math.max(a.x(), b.x()), originZ + Math.max(a.z(), b.z()), mine);
    }

    /** Whether every chunk under the world-coordinate rectangle {@code [minX..maxX] × [minZ..maxZ]} passes the check. */
    public static boolean all(int minX, int minZ, int maxX, int maxZ, ChunkCheck mine) {
        // >> 4 floors for negative coordinates too: x=-1 is chunk -1. An empty rectangle checks no
        // chunks and answers true.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++)
                if (!mine.has(cx, cz)) return false;
        return true;
    }

    @FunctionalInterface
    public interface ChunkCheck {
        boolean has(int chunkX, int chunkZ);
    }
}
