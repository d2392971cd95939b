package com.telrario.common.world;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A print of the land per chunk, and the tally that compares prints.
 */
public final class LandPrint {

    private LandPrint() {}

    /**
     * The print of the given blocks and heights, or {@link BedrockMap#NONE}
     * when every entry reads alike.
     */
    public static long of(String[] block, int[] height) {
        // String.hashCode is fixed by the language, so prints are stable across sessions.
        long h = 1125899906842597L;
        boolean split = false;
        for (int i = 0; i < block.length; i++) {
            // When every entry is alike the print is NONE, which BedrockMap.put ignores. An empty
            // array also gives NONE, and height must be at least as long as block.
            if (!java.util.Objects.equals(block[i], block[0])) split = true;
            if (height[i] != height[0]) split = true;
            h = 0x1F * (h * 0x1F + (block[i] == null ? 0 : block[i].hashCode())) + height[i];
        }
        return split ? h : BedrockMap.NONE;
    }

    /**
     * The outcome of a tally.
     */
    public enum Verdict {SAME, OTHER, UNKNOWN}

    /**
     * How far same chunks must lead twice the different ones for SAME.
     */
    static final int MATCH = 10;

    /**
     * How far different chunks must lead twice the same ones for OTHER.
     */
    static final int MISMATCH = 100;

    static Verdict verdict(int same, int different) {
        // With 30 same and 9 different, 30 - 18 = 12 > 10 gives SAME. OTHER needs far more: with 0
        // same, over 100 different.
        if (same - different * 2 > MATCH) return Verdict.SAME;
        if (different - same * 2 > MISMATCH) return Verdict.OTHER;
        return Verdict.UNKNOWN;
    }

    /**
     * Counts chunks that matched and chunks that did not; a chunk's latest
     * result replaces its earlier one.
     */
    public static final class Tally {
        private final Set<Long> same = ConcurrentHashMap.newKeySet();
        private final Set<Long> different = ConcurrentHashMap.newKeySet();

        public Verdict add(int cx, int cz, boolean alike) {
            // After each call a chunk is in one set at most, so reading it again moves it rather
            // than counting it twice.
            long k = BedrockMap.key(cx, cz);
            (alike ? same : different).add(k);
            (alike ? different : same).remove(k);
            return verdict(same.size(), different.size());
        }
    }
}
