package com.brivezo.schematic.survival;

/**
 * Per-cell bitsets the survival preprocessor computed for a blueprint.
 */
public final class SurvivalPlan {

    /** grid dimensions */
    private final int width, height, length;

    /** cells that accept a base given what covers them */
    private final long[] acceptsBase;

    /** base cells whose cover kills grass */
    private final long[] killsGrass;

    /** base cells whose cover crushes a path */
    private final long[] crushesPath;

    /** how many cells were marked */
    private final int substitutions;

    /** a plan that marks nothing */
    public static final SurvivalPlan EMPTY = new SurvivalPlan(0, 0, 0, null, null, null, 0);

    /** base cover flag: the cover kills grass */
    public static final int KILLS_GRASS = 1;
    /** base cover flag: the cover crushes a path */
    public static final int CRUSHES_PATH = 2;

    SurvivalPlan(int width, int height, int length, long[] acceptsBase, long[] killsGrass,
                    long[] crushesPath, int substitutions) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.acceptsBase = acceptsBase;
        this.killsGrass = killsGrass;
        this.crushesPath = crushesPath;
        this.substitutions = substitutions;
    }

    public boolean acceptsBase(int x, int y, int z) {
        return bit(acceptsBase, x, y, z);
    }

    /** KILLS_GRASS and CRUSHES_PATH flags for the cell */
    public int baseCover(int x, int y, int z) {
        // Bits are laid out x fastest, then z, then y: index = (y * length + z) * width + x. With
        // width 4 and length 3, cell (1, 2, 0) is bit 25 of word 0.
        return (bit(killsGrass, x, y, z) ? KILLS_GRASS : 0)
            | (bit(crushesPath, x, y, z) ? CRUSHES_PATH : 0);
    }

    public int substitutions() {
        return substitutions;
    }

    /**
     * Accumulates the bitsets; each array is only allocated once a bit in it is set.
     */
    static final class Builder {
        private final int width, height, length;
        private long[] bits;
        private long[] killsGrass;
        private long[] crushesPath;
        private int count;

        Builder(int width, int height, int length) {
            this.width = width;
            this.height = height;
            this.length = length;
        }

        void markAcceptsBase(int x, int y, int z) {
            bits = set(bits, x, y, z);
            count++;
        }

        /** each flag sets the cell in its own bitset */
        void markBaseCover(int x, int y, int z, int flags) {
            if ((flags & KILLS_GRASS) != 0) killsGrass = set(killsGrass, x, y, z);
            if ((flags & CRUSHES_PATH) != 0) crushesPath = set(crushesPath, x, y, z);
            // count goes up once per call with any flag, even when both are set, and again if the
            // same cell is marked twice.
            if (flags != 0) count++;
        }

        private long[] set(long[] into, int x, int y, int z) {
            if (into == null) {
                // The cell product is taken in long so large grids do not overflow int.
                long cells = (long) width * height * length;
                // One long per 64 cells, rounded up: 100 cells need 2 words.
                into = new long[(int) ((cells + 63) >>> 6)];
            }
            // Must match index() below, or reads land on other cells.
            long bitIndex = ((long) y * length + z) * width + x;
            into[(int) (bitIndex >>> 6)] |= 1L << (bitIndex & 63);
            return into;
        }

        SurvivalPlan build() {
            // A build that marked nothing returns the shared EMPTY plan.
            return count == 0 ? EMPTY
                : new SurvivalPlan(width, height, length, bits, killsGrass, crushesPath, count);
        }
    }

    private boolean bit(long[] bits, int x, int y, int z) {
        // Null bitsets and out-of-range cells read as unset, which lets EMPTY, with zero size and
        // no arrays, answer every query with false.
        if (bits == null
                || x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) {
            return false;
        }
        long bitIndex = index(x, y, z);
        return (bits[(int) (bitIndex >>> 6)] & (1L << (bitIndex & 63))) != 0;
    }

    private long index(int x, int y, int z) {
        return ((long) y * length + z) * width + x;
    }
}
