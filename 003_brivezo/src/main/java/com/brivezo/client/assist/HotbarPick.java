package com.brivezo.client.assist;

/**
 * Picks a hotbar slot from each slot's kind and idle time. Pure: the
 * caller supplies each slot's kind and idle duration, and this returns
 * the slot to use or one of the sentinels below.
 */
final class HotbarPick {

    /**
     * Negative so neither can be mistaken for a slot index. WAIT means a slot may settle later;
     * NONE means none will.
     */
    static final int WAIT = -1;
    static final int NONE = -2;

    private HotbarPick() {}

    enum Kind { EMPTY, BUILD, BLOCK, TOOL, KEEP }

    /**
     * An empty slot, else the longest-idle settled build slot, else the
     * longest-idle settled block slot; {@link #WAIT} when a build/block
     * slot exists but none has settled, {@link #NONE} when the hotbar
     * holds no build or block slot at all.
     */
    static int choose(Kind[] kinds, long[] idle, int settle) {
        // An empty slot wins before any idle check; the lowest empty index is taken.
        for (int s = 0; s < kinds.length; s++)
            if (kinds[s] == Kind.EMPTY) return s;
        int build = longestIdle(kinds, idle, settle, Kind.BUILD);
        if (build >= 0) return build;
        int block = longestIdle(kinds, idle, settle, Kind.BLOCK);
        if (block >= 0) return block;
        for (Kind k : kinds)
            if (k == Kind.BUILD || k == Kind.BLOCK) return WAIT;
        return NONE;
    }

    /**
     * Picks a slot for a tool: an empty slot, else the longest-idle
     * tool slot; {@link #NONE} when neither exists. Build and block
     * slots are never given up for a tool.
     */
    static int chooseForTool(Kind[] kinds, long[] idle) {
        for (int s = 0; s < kinds.length; s++)
            if (kinds[s] == Kind.EMPTY) return s;
        // Settle 0 lets every tool slot with non-negative idle time compete.
        int tool = longestIdle(kinds, idle, 0, Kind.TOOL);
        return tool >= 0 ? tool : NONE;
    }

    private static int longestIdle(Kind[] kinds, long[] idle, int settle, Kind kind) {
        int best = -1;
        for (int s = 0; s < kinds.length; s++)
            if (kinds[s] == kind && idle[s] >= settle && (best < 0 || idle[s] > idle[best]))
                best = s;
        return best;
    }
}
