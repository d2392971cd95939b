package com.telrario.common.ui.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.Identifier;

/** Sprout's own column-splitting for dense key-hint cards. It takes ordered, contiguous
 *  groups, keeps every group heading with its keys, and stacks groups into a single column
 *  or splits them across balanced columns -- choosing the fewest columns whose tallest one
 *  fits the available height. */
public final class CardColumns {
    /** Vertical whitespace a card's {@code Card#space(int)} adds between two groups inside a
     *  single column, in pixels. */
    public static final int GROUP_GAP = 5;

    private CardColumns() {}

    /** One key line: either a text cap, or a sprite frame for keycaps that are pictures. */
    public record Key(String cap, Identifier sprite, int w, int h, String action) {
        public static Key of(String cap, String action) {
            return new Key(cap, null, 0, 0, action);
        }

        public static Key sprite(Identifier sprite, int w, int h, String action) {
            return new Key(null, sprite, w, h, action);
        }
    }

    /** An ordered, contiguous, heading-led group routed to exactly one column. */
    public record Group(String heading, List<Key> keys) {}

    /** The whole adaptive decision, in one call: size each group as its own one-column card
     *  (that rendered card is both what this checks and what {@link #placeColumn} appends, so
     *  the packing math can never disagree with what is drawn), then fit. */
    public static Card fit(Font font, int availH, int gap, List<Group> groups) {
        // With no groups there is nothing to split, so an empty card is returned.
        if (groups.isEmpty()) return Card.of();
        int[] heights = new int[groups.size()];
        for (int i = 0; i < heights.length; i++) {
            // Each group is measured at its own natural width, so its height is the same as when
            // it sits in any column.
            Card one = placeColumn(groups, List.of(i));
            heights[i] = one.height(font, one.width(font));
        }
        List<List<Integer>> best = null;
        // Column counts are tried from one upward. If none fits, the loop ends at one group per
        // column, which can still be taller than availH.
        for (int n = 1; n <= groups.size(); n++) {
            best = split(heights, n);
            if (tallest(best, heights) <= availH) break;
        }
        // A single column is returned bare, without the columns wrapper and its gap.
        if (best.size() == 1) return placeColumn(groups, best.getFirst());
        Card[] cols = new Card[best.size()];
        for (int i = 0; i < cols.length; i++) cols[i] = placeColumn(groups, best.get(i));
        return Card.of().columns(gap, cols);
    }

    /** Appends a column's groups, separated by {@link #GROUP_GAP}. */
    private static Card placeColumn(List<Group> groups, List<Integer> which) {
        Card card = Card.of();
        boolean first = true;
        for (int i : which) {
            if (!first) card.space(GROUP_GAP);
            first = false;
            Group group = groups.get(i);
            card.heading(group.heading());
            for (Key key : group.keys()) {
                if (key.sprite() != null) {
                    card.keyRow(key.sprite(), key.w(), key.h(), key.action());
                } else {
                    card.keyRow(key.cap(), key.action());
                }
            }
        }
        return card;
    }

    /** Splits the ordered group heights into at most {@code n} contiguous columns, balanced
     *  to minimise the tallest: searches for the smallest column height whose greedy packing
     *  needs no more than {@code n} columns. */
    static List<List<Integer>> split(int[] heights, int n) {
        // lo starts at the tallest single group, since a group is never split. hi adds one gap per
        // group, one more than a single column needs, so packing at hi always gives one column.
        // For example, heights {10, 20} give lo 20 and hi 40, while the one-column height is 35.
        int lo = 0;
        int hi = 0;
        for (int h : heights) {
            lo = Math.max(lo, h);
            hi += h + GROUP_GAP;
        }
        // The binary search works because greedy packing never needs more columns as room grows.
        // For example, heights {30, 30, 30} with n 2 settle at 65, giving [0, 1] and [2].
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (pack(heights, mid).size() <= n) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // The result can have fewer than n columns when a lower room already packs into fewer.
        return pack(heights, lo);
    }

    /** Greedy: fill each column up to {@code room}, then start the next. */
    static List<List<Integer>> pack(int[] heights, int room) {
        List<List<Integer>> cols = new ArrayList<>();
        List<Integer> col = new ArrayList<>();
        for (int i = 0; i < heights.length; i++) {
            col.add(i);
            // A group is never split, so a column keeps its first group even when that alone
            // is taller than the limit.
            if (col.size() > 1 && height(col, heights) > room) {
                col.removeLast();
                cols.add(col);
                // The group that overflowed opens the next column.
                col = new ArrayList<>(List.of(i));
            }
        }
        // The last column is always added, unless heights is empty.
        if (!col.isEmpty()) cols.add(col);
        return cols;
    }

    private static int tallest(List<List<Integer>> cols, int[] heights) {
        int t = 0;
        for (List<Integer> c : cols) t = Math.max(t, height(c, heights));
        return t;
    }

    /** Height of a column: its groups plus the fixed gap between adjacent ones. */
    static int height(List<Integer> col, int[] heights) {
        int h = 0;
        for (int i : col) h += heights[i];
        // Math.max keeps an empty column at 0 rather than a negative gap.
        return h + Math.max(0, col.size() - 1) * GROUP_GAP;
    }
}
