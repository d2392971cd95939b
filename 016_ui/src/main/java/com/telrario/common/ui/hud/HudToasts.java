package com.telrario.common.ui.hud;

import java.util.List;

/**
 * Finds a toast a clear seat, so toasts lay themselves out beside the cards already taken
 * instead of sharing one spot.
 */
final class HudToasts {
    static final int GAP = 2;

    private HudToasts() {
    }

    /** The offset that carries a {@code w} by {@code h} toast from its plain corner to the first clear seat. */
    static int[] clear(List<HudPanel.Rect> taken, int sw, int sh, int w, int h) {
        // The search starts with the toast against the top-right corner. Every returned offset is
        // relative to that spot.
        int x = sw - w;
        if (!hits(taken, x, 0, w, h)) {
            return new int[]{0, 0}; // the plain corner is free - nothing moves
        }
        // Step down below whatever overlaps until the seat is clear.
        int y = 0;
        // At most 64 steps keeps the search bounded however the cards are stacked.
        for (int i = 0; i < 64; i++) {
            int below = Integer.MIN_VALUE;
            for (HudPanel.Rect card : taken) {
                if (overlaps(card, x, y, w, h)) {
                    below = Math.max(below, card.y() + card.h());
                }
            }
            if (below == Integer.MIN_VALUE) {
                break;
            }
            // Moves to GAP below the lowest overlapping bottom edge: a card at y 0 with height 20
            // moves the toast to 22.
            y = below + GAP;
        }
        // The seat below counts only if the whole toast fits above the screen's bottom edge.
        if (y + h <= sh) {
            return new int[]{0, y};
        }
        // No room below - step left past whatever overlaps along the top edge.
        int left = x;
        for (int i = 0; i < 64; i++) {
            int right = Integer.MAX_VALUE;
            for (HudPanel.Rect card : taken) {
                if (overlaps(card, left, 0, w, h)) {
                    right = Math.min(right, card.x());
                }
            }
            if (right == Integer.MAX_VALUE) {
                break;
            }
            // Puts the toast's right edge GAP left of the leftmost overlap. With sw 400, w 100 and
            // a card at x 250, left becomes 148, an offset of -252.
            left = right - GAP - w;
        }
        // A seat running off the left edge gives no offset.
        return left >= 0 ? new int[]{left - x, 0} : new int[]{0, 0}; // out of room - let it sit over the world
    }

    private static boolean hits(List<HudPanel.Rect> taken, int x, int y, int w, int h) {
        for (HudPanel.Rect card : taken) {
            if (overlaps(card, x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    private static boolean overlaps(HudPanel.Rect card, int x, int y, int w, int h) {
        // Edges are half-open, so rectangles that only touch do not overlap. GAP is what keeps
        // them visibly apart.
        return card.x() < x + w && x < card.x() + card.w() && card.y() < y + h && y < card.y() + card.h();
    }
}
