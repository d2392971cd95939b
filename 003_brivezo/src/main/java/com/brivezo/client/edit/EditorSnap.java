package com.brivezo.client.edit;

import java.util.Arrays;

/** The editor's ground snapping: asks the loaded world what the ground is
 *  (through {@link Ground}) and decides where a build comes to rest. */
public final class EditorSnap {
    /** No ground found anywhere under the build. */
    public static final int NONE = Integer.MIN_VALUE;
    /** How far a dropped build may be from the ground and still settle onto it. */
    static final int LAND = 2;
    static final int EDGE = 2;
    /** On-floor tolerance: a build within this much of the ground counts as standing. */
    static final int ON_GROUND = 1;

    /** Ground samples per axis across the footprint. */
    private static final int SAMPLES = 7;

    /** The world surface under the build. */
    public interface Ground {
        /** The top ground block of column (x,z), or {@code NONE}. */
        int top(int x, int z);
    }

    private EditorSnap() {}

    /** The height the build rests at: one above the MEDIAN of the ground tops
     *  sampled on a grid across the footprint, or {@code NONE} without any. */
    public static int rest(Ground world, int minX, int maxX, int minZ, int maxZ) {
        int[] tops = new int[SAMPLES * SAMPLES];
        int n = 0;
        for (int i = 0; i < SAMPLES; i++) {
            for (int j = 0; j < SAMPLES; j++) {
                // Samples are spread evenly and include both ends; minX 0, maxX 12 gives x = 0, 2,
                // 4, 6, 8, 10, 12. Footprints narrower than six blocks repeat columns.
                int x = minX + (maxX - minX) * i / (SAMPLES - 1);
                int z = minZ + (maxZ - minZ) * j / (SAMPLES - 1);
                int top = world.top(x, z);
                // Columns without ground are left out, so the median covers only the tops that
                // were found.
                if (top != NONE) tops[n++] = top;
            }
        }
        if (n == 0) return NONE;
        int[] sorted = Arrays.copyOf(tops, n);
        Arrays.sort(sorted);
        // For even n this takes the upper middle. With tops {3, 5, 9, 70}, n / 2 = 2 picks 9 and
        // the build rests at 10, so one tall outlier does not lift it.
        return sorted[n / 2] + 1;
    }

    public static boolean standing(int bottom, int rest) {
        // With rest 10, bottoms 9 to 11 count as standing.
        return rest != NONE && Math.abs(bottom - rest) <= ON_GROUND;
    }

    /** While carried, a build that started on the ground follows the ground. */
    public static int across(int bottom, int rest, boolean startedOnGround) {
        return startedOnGround && rest != NONE ? rest : bottom;
    }

    /** A dropped build settles onto the ground when it is close enough to it. */
    public static int down(int bottom, int rest) {
        // With rest 10, a bottom of 12 settles to 10 and a bottom of 13 stays where it is.
        return rest != NONE && Math.abs(bottom - rest) <= LAND ? rest : bottom;
    }

    /** Block probe for {@link #edge}. */
    public interface Built {
        /** Whether world block {@code (x, y, z)} holds a built block. */
        boolean at(int x, int y, int z);
    }

    /** Searches the layers along {@code axis} (0 = x, 1 = y, 2 = z) from two
     *  behind the face {@code straight} to two past it for a built block within
     *  the face's span {@code lo..hi}; returns the first such layer, else
     *  {@code straight}. */
    public static int edge(Built built, int axis, boolean high, int straight, int[] lo, int[] hi) {
        // into points from the face into the build.
        int into = high ? -1 : 1;
        // Five layers, outermost first. For a high face with straight = 10, p runs 12, 11, 10, 9,
        // 8. The first layer found wins.
        for (int p = straight - 2 * into; p != straight + 3 * into; p += into) {
            // lo and hi hold the two remaining axes in x, y, z order.
            for (int u = lo[0]; u <= hi[0]; u++) {
                for (int v = lo[1]; v <= hi[1]; v++) {
                    boolean hit;
                    switch (axis) {
                        case 0:
                            hit = built.at(p, u, v);
                            break;
                        case 1:
                            hit = built.at(u, p, v);
                            break;
                        default:
                            hit = built.at(u, v, p);
                            break;
                    }
                    if (hit) return p;
                }
            }
        }
        return straight;
    }
}
