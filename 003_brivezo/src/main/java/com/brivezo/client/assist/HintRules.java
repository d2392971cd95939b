package com.brivezo.client.assist;

/**
 * Pure decisions for showing hints -- nothing here touches the game.
 */
public final class HintRules {
    /** Within this many blocks of the region, hints are shown through walls. */
    public static final double XRAY_WITHIN = 8.0;

    /** Within this many blocks of the region, hints are shown in the world. */
    public static final double SHOWN_WITHIN = 32.0;

    /**
     * The player counts as moving toward the region once they have closed at least
     * {@code max(MOVE_BY, MOVE_SHARE of how far they were)} since the last sample.
     */
    static final double MOVE_BY = 2.0;
    static final double MOVE_SHARE = 0.2;

    /** What kind of marker a hint gets. */
    public enum Look {
        /** Through walls. */
        XRAY,
        /** In the world. */
        IN_WORLD,
        /** Too far -- none. */
        NONE
    }

    private HintRules() {}

    /**
     * Whether the player has closed on the region enough between two samples, given the squared
     * distances before and after.
     */
    public static boolean moves(double oldDistSq, double newDistSq) {
        double oldDist = Math.sqrt(oldDistSq);
        double newDist = Math.sqrt(newDistSq);
        // From 20 blocks the player must close max(2, 4) = 4: reaching 15 counts, 17 doesn't. Near
        // the region the 2-block minimum rules.
        return newDist <= oldDist - Math.max(MOVE_BY, oldDist * MOVE_SHARE);
    }

    /** How to show hints for a region {@code outside} blocks away (the distance from its box,
     * 0 if inside). */
    public static Look look(double outside) {
        // Both limits are inclusive: exactly 8 blocks out is still XRAY, exactly 32 still
        // IN_WORLD.
        if (outside <= XRAY_WITHIN) return Look.XRAY;
        if (outside <= SHOWN_WITHIN) return Look.IN_WORLD;
        return Look.NONE;
    }

    /**
     * How far a point is outside a region whose blocks run (inclusive) from the min corner to
     * the max corner, to the nearest point of it. Inside: 0.
     */
    public static double outside(
            double x, double y, double z, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // The +1 covers the far block's full width. Blocks 0..2 span x 0 to 3, so x 3.5 is 0.5
        // outside.
        double dx = gap(x, minX, maxX + 1.0);
        double dy = gap(y, minY, maxY + 1.0);
        double dz = gap(z, minZ, maxZ + 1.0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double gap(double p, double min, double max) {
        // A point on the boundary counts as inside, with a gap of 0.
        return p < min ? min - p : p > max ? p - max : 0.0;
    }
}
