package com.brivezo.client.edit;

/**
 * Pure fitting rules for the regions panel: how wide the panel must be for
 * the longest row, and whether a row's full name fits once its size is
 * rendered. No Minecraft types.
 */
final class RegionsFit {
    /** Breathing room between a row's label and its size. */
    static final int GAP = 6;

    /** Room after the size column. */
    static final int PAD = 6;

    private RegionsFit() {}

    /**
     * Panel width for the longest row: each row's label end plus its size
     * width (precomputed per row, so no font here), at least {@code min} and
     * at most {@code max}.
     */
    static int width(int[] labelEnds, int[] sizeWidths, int min, int max) {
        int w = min;
        for (int i = 0; i < labelEnds.length; i++) {
            // With labelEnd 80 and sizeWidth 30 the row needs 80+6+30+6 = 122. Both arrays must be
            // at least as long as labelEnds.
            w = Math.max(w, labelEnds[i] + GAP + sizeWidths[i] + PAD);
        }
        // Max is applied last, so it wins over min. With no rows the width is min capped by max.
        return Math.min(w, max);
    }

    /**
     * Whether the full name still fits once the size column is drawn. Without
     * this the size prints over the tail of every too-long selection name.
     */
    static boolean fullName(int labelEnd, int sizeWidth, int w) {
        // This is the same sum width() uses, so a row fits unless max capped the panel below its
        // need.
        return labelEnd + GAP + sizeWidth + PAD <= w;
    }
}
