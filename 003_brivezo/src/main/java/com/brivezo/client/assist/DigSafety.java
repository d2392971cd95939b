package com.brivezo.client.assist;

/**
 * Decides whether a block is safe to dig out, from facts gathered beforehand so the rules never
 * read the world.
 */
public final class DigSafety {

    /** The six faces, in the order everything here counts them. */
    static final int UP = 0, NORTH = 1, SOUTH = 2, WEST = 3, EAST = 4, DOWN = 5;

    public enum Verdict {
        DIG,
        UNDER_YOU,
        UNBREAKABLE,
        PRECIOUS,
        ORE,
        CONTAINER,
        LIQUID_FLOWS_IN,
        LAVA,
        HOLDS_UP,
        NEEDS_SILK,
        NEEDS_TOOL,
        NO_FILLER,
        LISTED
    }

    /**
     * Everything {@link #judge} needs about one block. {@code liquids} and {@code liquidGoes} are
     * per face, {@link #UP} through {@link #DOWN}; {@code wants} is the liquid that is acceptable
     * to flow in.
     */
    record Cell(
            boolean underPlayer, boolean unbreakable, boolean precious, boolean ore,
            boolean container, Liquid[] liquids, boolean[] liquidGoes, Liquid wants,
            boolean fallingAbove, boolean keptFalls,
            boolean silkOnly, boolean hasSilk, boolean needsTool, boolean hasTool,
            boolean creative) {
    }

    /** Which optional protections are on. */
    record Keep(boolean ores, boolean precious) {
    }

    private DigSafety() {
    }

    /** The first verdict that applies, checked in priority order; {@link Verdict#DIG} when none does. */
    static Verdict judge(Cell c, Keep keep) {
        // Checks run in priority order and the first match wins, so standing on the block outranks
        // every other reason.
        if (c.underPlayer()) return Verdict.UNDER_YOU;
        if (c.unbreakable()) return Verdict.UNBREAKABLE;
        if (keep.precious() && c.precious()) return Verdict.PRECIOUS;
        if (keep.ores() && c.ore()) return Verdict.ORE;
        if (c.container()) return Verdict.CONTAINER;
        // Lava on any face refuses, except lava below that flows away.
        for (int d = UP; d <= DOWN; d++) {
            // Lava above or beside always refuses. Only lava below that flows away is allowed.
            if (c.liquids()[d] == Liquid.LAVA && !(d == DOWN && c.liquidGoes()[d])) return Verdict.LAVA;
        }
        // Any other liquid above or beside would flow in unless it is the wanted one.
        for (int d = UP; d <= EAST; d++) {
            Liquid l = c.liquids()[d];
            if (l != Liquid.NONE && l != c.wants()) return Verdict.LIQUID_FLOWS_IN;
        }
        if (c.fallingAbove() || c.keptFalls()) return Verdict.HOLDS_UP;
        // In creative, the silk and tool checks are skipped.
        if (!c.creative() && c.silkOnly() && !c.hasSilk()) return Verdict.NEEDS_SILK;
        if (!c.creative() && c.needsTool() && !c.hasTool()) return Verdict.NEEDS_TOOL;
        return Verdict.DIG;
    }

    static Liquid[] noLiquids() {
        // One NONE per face, indexed UP through DOWN. Cell arrays must hold all six faces.
        return new Liquid[]{Liquid.NONE, Liquid.NONE, Liquid.NONE, Liquid.NONE, Liquid.NONE, Liquid.NONE};
    }

    enum Liquid {NONE, WATER, LAVA, OTHER}
}
