package com.brivezo.client.edit;

/**
 * Pure fit for the control card's variable-size popup body: picks the content layout that
 * renders largest, and the bottom edge to anchor it at, among the candidate places.
 */
final class ControlCardFit {
    static final int MARGIN = 4;
    /** A snapped scale is only used while it keeps at least this share of the unsnapped one. */
    static final float SHARP_KEEPS = 0.9F;

    /**
     * @param sizes  content sizes {w,h} per layout
     * @param places candidate {bottom,right} points for the card's bottom-right
     * @param side   the side panel's {x,y,w,h}, or null; a card reaching into it is narrowed to
     *               end left of it
     * @return best fit, or null when there is no size or place
     */
    static Choice choose(int[][] sizes, int[][] places, int x, int roomTop,
            int[] side, int barLeft, int captionTop, int guiScale) {
        // Stays null when sizes or places is empty.
        Choice best = null;
        for (int i = 0; i < sizes.length; i++) {
            int w = sizes[i][0], h = sizes[i][1];
            for (int[] place : places) {
                int above = captionTop - 2;
                // A place below the caption is tried either left of the bar or moved above the caption.
                int[][] ways = place[0] > above
                        ? new int[][] {{place[0], Math.min(place[1], barLeft - MARGIN)}, {above, place[1]}}
                        : new int[][] {place};
                for (int[] way : ways) {
                    float s = sharp(computeScale(w, h, way, x, roomTop, side), guiScale);
                    // The 1e-4 margin means only a clearly larger scale replaces the best, so ties
                    // keep the earlier layout and place and the unmoved way over the one moved
                    // above the caption.
                    if (best == null || s > best.scale() + 1e-4f) best = new Choice(i, s, way[0]);
                }
            }
        }
        return best;
    }

    private static float computeScale(int w, int h, int[] place, int x, int roomTop, int[] side) {
        // The 40 and 60 floors keep the scale positive when the place sits above roomTop or left
        // of x. The scale never exceeds 1.
        int roomH = Math.max(40, place[0] - MARGIN - roomTop);
        int roomW = Math.max(60, place[1] - x);
        float s = Math.min(1f, Math.min((float) roomW / w, (float) roomH / h));
        // This holds when the scaled card's top lies above the side panel's bottom edge, so they
        // share rows.
        if (side != null && side[1] + side[3] > place[0] - MARGIN - h * s)
            s = Math.min(s, (float) Math.max(60, side[0] - MARGIN - x) / w);
        return s;
    }

    /** Snaps a scale below 1 down to a whole multiple of {@code 1 / guiScale}, unless that would
     *  keep less than {@link #SHARP_KEEPS} of it; scales of 1 or more, or a GUI scale below 2,
     *  are returned unchanged. */
    static float sharp(float s, int guiScale) {
        if (s >= 1f || guiScale < 2) return s;
        // The 1e-4 keeps a product like 2/3 * 3 from flooring to 1. Example: s 0.7, guiScale 3
        // gives 2/3, which keeps over 0.9 of 0.7, so it is used. s 0.3, guiScale 2 gives 0, so 0.3
        // is returned.
        float t = (float) Math.floor(s * guiScale + 1e-4f) / guiScale;
        return t >= s * SHARP_KEEPS ? t : s;
    }

    private ControlCardFit() {}

    record Choice(int layout, float scale, int bottom) {}
}
