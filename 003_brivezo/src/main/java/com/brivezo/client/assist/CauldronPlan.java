package com.brivezo.client.assist;

/**
 * Plans the next single step that takes a cauldron from one state toward another:
 * other contents are emptied out first, then it is filled to the wanted level.
 */
final class CauldronPlan {
    enum Kind { EMPTY, WATER, LAVA, SNOW }

    record State(Kind kind, int level) {
        static final State EMPTY = new State(Kind.EMPTY, 0);

        /**
         * Lava is full at any level. Water and snow are full only at level 3 or above.
         */
        boolean full() { return kind == Kind.LAVA || level >= 3; }
    }

    /** The item one step uses in the hand. */
    enum Act { WATER_BUCKET, WATER_BOTTLE, GLASS_BOTTLE, EMPTY_BUCKET, LAVA_BUCKET, SNOW_BUCKET }

    record Carried(boolean waterBucket, boolean waterBottle, boolean glassBottle,
                   boolean emptyBucket, boolean lavaBucket, boolean snowBucket) {}

    private CauldronPlan() {}

    /** The next move toward {@code want}, or null when that needs an item you haven't got. */
    static Act next(State have, State want, Carried c) {
        // Also null when there is nothing left to do, so callers can't tell that apart from a
        // missing item.
        if (have.equals(want)) return null;
        // Can't pour one fluid over another: get the old one out first.
        if (have.kind() != Kind.EMPTY && have.kind() != want.kind()) return emptyOut(have, c);
        return switch (want.kind()) {
            case EMPTY -> emptyOut(have, c);
            case WATER -> water(have, want.level(), c);
            case LAVA -> c.lavaBucket() ? Act.LAVA_BUCKET : null;
            // Snow comes only by bucket, which fills to three, so levels 1 and 2 are never
            // planned.
            case SNOW -> want.level() == 3 && c.snowBucket() ? Act.SNOW_BUCKET : null;
        };
    }

    private static Act emptyOut(State have, Carried c) {
        // A bucket only takes a full cauldron; water can also go out by bottle.
        if (have.full() && c.emptyBucket()) return Act.EMPTY_BUCKET;
        // A partly filled snow cauldron has no way out here and gives null.
        if (have.kind() == Kind.WATER && c.glassBottle()) return Act.GLASS_BOTTLE;
        return null;
    }

    private static Act water(State have, int want, Carried c) {
        // A have that isn't water here is always EMPTY, counted as level 0.
        int now = have.kind() == Kind.WATER ? have.level() : 0;
        // Lowering goes by bottle, or by bucket when emptying a full cauldron.
        if (now > want) return c.glassBottle() ? Act.GLASS_BOTTLE
                : now == 3 && want == 0 && c.emptyBucket() ? Act.EMPTY_BUCKET : null;
        // Raising: a bucket fills to three, a bottle adds one; a bucket with a glass
        // bottle on hand may overfill, to be bottled back down afterwards.
        if (want == 3 && c.waterBucket()) return Act.WATER_BUCKET;
        if (c.waterBottle()) return Act.WATER_BOTTLE;
        // For example, going from empty to water level 1 with a water bucket and a glass bottle
        // but no water bottle takes the bucket to 3, then two bottles back down to 1.
        if (c.waterBucket() && c.glassBottle()) return Act.WATER_BUCKET;
        return null;
    }
}
