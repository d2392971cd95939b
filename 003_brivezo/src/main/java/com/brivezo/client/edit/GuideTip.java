package com.brivezo.client.edit;

import java.util.List;

/** The in-world tutorial tips the editor hangs on the scene: the projection of
 *  a world point to the screen, and the placement that keeps a tip card off
 *  the given screen rectangles. */
public final class GuideTip {

    private GuideTip() {}

    /** The gap a card keeps off the point it belongs to, and the margin it keeps
     *  off the screen edge. */
    private static final int GAP = 14;
    private static final int MARGIN = 4;

    /** Projects {@code point} to screen pixels for an eye looking along
     *  {@code forward} with vertical field of view {@code vFovDegrees}. Returns
     *  {x, y, front}: front is 1 when the point is ahead of the eye; otherwise 0,
     *  and x/y are pushed far off-screen in the point's direction. */
    public static double[] project(double[] camera, double[] forward, double[] right,
            double[] point, double vFovDegrees, int sw, int sh) {
        double dx = point[0] - camera[0];
        double dy = point[1] - camera[1];
        double dz = point[2] - camera[2];
        // up = right × forward
        double ux = right[1] * forward[2] - right[2] * forward[1];
        double uy = right[2] * forward[0] - right[0] * forward[2];
        double uz = right[0] * forward[1] - right[1] * forward[0];
        double z = dx * forward[0] + dy * forward[1] + dz * forward[2];
        double x = dx * right[0] + dy * right[1] + dz * right[2];
        double y = dx * ux + dy * uy + dz * uz;
        double tan = Math.tan(Math.toRadians(vFovDegrees) / 2.0);
        double aspect = (double) sw / sh;
        // Points closer than 0.05 ahead count as not in front. This also keeps the division away
        // from a near-zero depth.
        boolean front = z > 0.05;
        double depth = Math.max(z, 0.05);
        if (!front) {
            // Scale so the larger component becomes 100 at depth 1, far past any screen edge. For
            // example, x 3, y 1 becomes 100, 33.3.
            double len = Math.max(Math.abs(x), Math.abs(y));
            // A point right behind the eye has no direction, so it is sent below the screen.
            if (len < 1e-06) {
                x = 0.0;
                y = -1.0;
                len = 1.0;
            }
            x = x / len * 100.0;
            y = y / len * 100.0;
            depth = 1.0;
        }
        // Divides by tan × aspect and by tan so the view edges land on the screen edges. With a
        // 90° FOV (tan 1) on a square screen, x = z maps to sw. Screen y is flipped because it
        // grows downward.
        return new double[]{sw / 2.0 + x / depth / (tan * aspect) * sw / 2.0,
                sh / 2.0 - y / depth / tan * sh / 2.0,
                front ? 1.0 : 0.0};
    }

    /** A placed card: where it lands, and the index of the candidate spot chosen. */
    public record Place(int x, int y, int side) {}

    /** Where to put a {@code w}×{@code h} card for screen point ({@code ax},
     *  {@code ay}): the cheapest of a few candidate spots (beside, above, below,
     *  then the screen corners and edges), kept on screen and scored by its
     *  overlap with the {@code taken} rectangles ({x, y, w, h}) and its distance
     *  from the anchor. {@code prev} is the spot chosen last time; it is kept
     *  unless another spot is cheaper by more than 400. */
    public static Place place(int ax, int ay, int w, int h, int sw, int sh,
            List<int[]> taken, int prev) {
        /* Beside, above and below the anchor first, then the screen corners and
           edge middles. */
        int[][] spots = {
                {ax + GAP, ay - h / 2}, {ax - GAP - w, ay - h / 2},
                {ax - w / 2, ay - GAP - h}, {ax - w / 2, ay + GAP},
                {MARGIN, MARGIN}, {sw - w - MARGIN, MARGIN},
                {MARGIN, sh - h - MARGIN}, {sw - w - MARGIN, sh - h - MARGIN},
                {MARGIN, (sh - h) / 2}, {sw - w - MARGIN, (sh - h) / 2}};
        Place best = null;
        long bestCost = Long.MAX_VALUE;
        long prevCost = Long.MAX_VALUE;
        Place stayed = null;
        for (int i = 0; i < spots.length; i++) {
            // The upper bound is kept at MARGIN or more, so a card bigger than the screen pins to
            // MARGIN instead of giving Math.clamp a min above its max.
            int x = Math.clamp(spots[i][0], MARGIN, Math.max(MARGIN, sw - w - MARGIN));
            int y = Math.clamp(spots[i][1], MARGIN, Math.max(MARGIN, sh - h - MARGIN));
            long cost = 0;
            for (int[] r : taken) {
                // Overlap is in pixels, and the area is summed over every taken rectangle.
                long ow = Math.min(x + w, r[0] + r[2]) - Math.max(x, r[0]);
                long oh = Math.min(y + h, r[1] + r[3]) - Math.max(y, r[1]);
                if (ow > 0 && oh > 0) cost += ow * oh;
            }
            /* Among equally-overlapping spots prefer the one closest to the anchor. */
            cost = cost * 16 + Math.abs(x + w / 2 - ax) + Math.abs(y + h / 2 - ay);
            /* Strict <, so ties keep the earlier spot. */
            if (i == prev) { prevCost = cost; stayed = new Place(x, y, i); }
            if (cost < bestCost) { bestCost = cost; best = new Place(x, y, i); }
        }
        /* Hysteresis: stay put unless the best spot is cheaper by more than 400. */
        return stayed != null && prevCost <= bestCost + 400 ? stayed : best;
    }

}
