package com.brivezo.client.assist;

/**
 * Whether block {@code (x,y,z)} carries a player whose standing box, swept
 * {@link #LOOK_AHEAD_TICKS} ticks ahead at the horizontal speed {@code (vx,vz)}, overlaps its
 * column: the block has to be solid, at or below the feet's cell, with nothing solid between
 * it and the feet.
 */
final class Footing {
    /** How far ahead the trajectory is swept. */
    static final int LOOK_AHEAD_TICKS = 5;

    private Footing() {}

    /** Whether the block at a position is solid. */
    interface Solid {
        boolean at(int x, int y, int z);
    }

    /**
     * @param minX..maxZ  the standing box, in blocks
     * @param feetY       the feet's height -- their cell is `floor(feetY - 0.001)`
     * @param vx,vz       blocks/tick along the run
     * @param solid       whether a block is solid
     */
    static boolean carries(
            double minX, double minZ, double maxX, double maxZ,
            double feetY, double vx, double vz,
            int x, int y, int z, Solid solid) {
        // Five ticks at 0.2 blocks/tick reach 1 block ahead. The box is stretched only toward the
        // motion.
        double ax = vx * LOOK_AHEAD_TICKS, az = vz * LOOK_AHEAD_TICKS;
        double x0 = Math.min(minX, minX + ax),
                x1 = Math.max(maxX, maxX + ax);
        double z0 = Math.min(minZ, minZ + az),
                z1 = Math.max(maxZ, maxZ + az);
        // The swept box has to overlap the block's column.
        if (x + 1 <= x0 || x >= x1 || z + 1 <= z0 || z >= z1) return false;
        // The 0.001 puts feet resting exactly on a block top (feetY 65.0) into cell 64, the block
        // they stand on.
        int target = (int) Math.floor(feetY - 0.001);
        // A block above the feet's cell is not something to stand on.
        if (y > target) return false;
        if (!solid.at(x, y, z)) return false;
        // Any solid block between it and the feet's cell means the player stands on that one
        // instead.
        for (int near = y + 1; near <= target; near++) if (solid.at(x, near, z)) return false;
        return true;
    }
}
