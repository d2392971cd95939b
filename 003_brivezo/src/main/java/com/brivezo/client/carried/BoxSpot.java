package com.brivezo.client.carried;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a safe place next to the player to put a shulker box down.
 */
public final class BoxSpot {
    /**
     * The safety scan covers 5 x 6 x 5 = 150 cells, from 2 below the feet to 3 above.
     */
    static final int SAFE_SIDE = 2;
    static final int SAFE_BELOW = 2;
    static final int SAFE_ABOVE = 3;

    /** A block face with its unit offset. */
    public enum Face {
        UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0), DOWN(0, -1, 0);
        public final int dx, dy, dz;
        Face(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }
    }

    /** The world the choice is made over, kept apart from Minecraft. */
    public interface World {
        boolean empty(int x, int y, int z);
        /** Whether nothing collides in the cell. */
        boolean open(int x, int y, int z);
        boolean support(int x, int y, int z);
        boolean danger(int x, int y, int z);
    }

    /** The player's block position and bounding box. */
    public record Body(int x, int y, int z, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        boolean touches(int cx, int cy, int cz) {
            // Overlap is strict, so a box only sharing a face does not touch. For example, maxX ==
            // cx gives no overlap.
            return maxX > cx && minX < cx + 1 && maxY > cy && minY < cy + 1 && maxZ > cz && minZ < cz + 1;
        }
    }

    /**
     * The chosen spot: put the box at {@code x, y, z} by clicking {@code face} of the block at
     * {@code click}. When {@code midAir} is set the click lands on the empty cell itself.
     */
    public record Spot(int x, int y, int z, int clickX, int clickY, int clickZ, Face face, boolean midAir) {}

    private BoxSpot() {}

    /**
     * The chosen spot, or {@code null} when anything dangerous is near the player or no candidate
     * fits. A spot with a supporting block to click wins; a mid-air one is only offered when
     * {@code midAir} is set.
     */
    public static Spot choose(World w, Body body, boolean midAir) {
        // Any danger in the scanned volume refuses every candidate.
        if (!safe(w, body)) return null;
        List<int[]> cells = candidates(body);
        // The cell above the head is taken whenever it fits at all.
        Spot above = spotAt(w, body, cells.get(0), midAir);
        if (above != null) return above;
        Spot floating = null;
        // A supported face on any later cell wins outright. A floating spot is kept only as a last
        // resort and comes from the first fitting cell.
        for (int[] c : cells.subList(1, cells.size())) {
            int x = c[0], y = c[1], z = c[2];
            if (w.empty(x, y, z) && !body.touches(x, y, z) && landsAtFeet(w, x, y, z, body.y())) {
                for (Face f : Face.values()) {
                    // A shulker box faces the clicked face and opens towards x + f. A blocked cell
                    // there would keep its lid shut.
                    if (!w.open(x + f.dx, y + f.dy, z + f.dz)) continue;
                    int sx = x - f.dx, sy = y - f.dy, sz = z - f.dz;
                    if (w.support(sx, sy, sz)) return new Spot(x, y, z, sx, sy, sz, f, false);
                    if (midAir && floating == null) floating = new Spot(x, y, z, x, y, z, f, true);
                }
            }
        }
        return floating;
    }

    /** The same two passes for one cell: a supported face first, floating only when asked. */
    private static Spot spotAt(World w, Body body, int[] c, boolean midAir) {
        int x = c[0], y = c[1], z = c[2];
        if (!w.empty(x, y, z) || body.touches(x, y, z) || !landsAtFeet(w, x, y, z, body.y())) return null;
        Spot floating = null;
        for (Face f : Face.values()) {
            if (!w.open(x + f.dx, y + f.dy, z + f.dz)) continue;
            int sx = x - f.dx, sy = y - f.dy, sz = z - f.dz;
            if (w.support(sx, sy, sz)) return new Spot(x, y, z, sx, sy, sz, f, false);
            if (midAir && floating == null) floating = new Spot(x, y, z, x, y, z, f, true);
        }
        return floating;
    }

    /** Whether the first support below the cell is the level the player stands on. */
    static boolean landsAtFeet(World w, int x, int y, int z, int feet) {
        // The scan runs from just below the cell down to feet - 1. For feet 64 and a cell at 66,
        // support at 65 or 64 fails, and so does none down to 63.
        for (int below = y - 1; below >= feet - 1; below--) {
            if (w.support(x, below, z)) return below == feet - 1;
        }
        return false;
    }

    static boolean safe(World w, Body b) {
        for (int x = b.x() - SAFE_SIDE; x <= b.x() + SAFE_SIDE; x++)
        for (int y = b.y() - SAFE_BELOW; y <= b.y() + SAFE_ABOVE; y++)
        for (int z = b.z() - SAFE_SIDE; z <= b.z() + SAFE_SIDE; z++) {
            if (w.danger(x, y, z)) return false;
        }
        return true;
    }

    /**
     * Overhead first, then the four sides at foot and head height, then the four corners at foot
     * and head height.
     */
    static List<int[]> candidates(Body b) {
        List<int[]> res = new ArrayList<>();
        // These offsets are north, south, west and east, in that order.
        int[][] sides = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        int[][] corners = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        // The cell above the head sits at y + 2 for a two-block-tall body.
        res.add(new int[]{b.x(), b.y() + 2, b.z()});
        for (int[] s : sides) res.add(new int[]{b.x() + s[0], b.y(), b.z() + s[1]});
        for (int[] s : sides) res.add(new int[]{b.x() + s[0], b.y() + 1, b.z() + s[1]});
        for (int[] c : corners) res.add(new int[]{b.x() + c[0], b.y(), b.z() + c[1]});
        for (int[] c : corners) res.add(new int[]{b.x() + c[0], b.y() + 1, b.z() + c[1]});
        return res;
    }
}
