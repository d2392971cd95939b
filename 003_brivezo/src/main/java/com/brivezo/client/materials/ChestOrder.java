package com.brivezo.client.materials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The arithmetic of asking the player's chests for items or putting items back. Pure:
 * it only turns wants into counts per id.
 */
public final class ChestOrder {

    private ChestOrder() {}

    /**
     * Everything settled about one thing before it is moved: how much is wanted
     * ({@code owed}), what is in the inventory ({@code have}), and how much of it may be
     * put away ({@code loose}).
     */
    public record Want(String id, long owed, long have, long loose) {}

    /**
     * What to fetch from chests for these wants: counts, never zeros, in order of which
     * is furthest from true.
     */
    public static Map<String, Integer> take(Collection<Want> wants) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Want w : sorted(wants)) {
            // Short by this much: owed 64 with 20 in the inventory asks for 44. A surplus gives n
            // of zero or less and is skipped.
            long n = w.owed() - w.have();
            if (n > 0) {
                // The same id twice adds up, capped at Integer.MAX_VALUE rather than wrapping.
                out.merge(w.id(), clamp(n), ChestOrder::sum);
            }
        }
        return out;
    }

    // Largest discrepancy first, for either direction; ties by id.
    private static List<Want> sorted(Collection<Want> wants) {
        List<Want> res = new ArrayList<>(wants);
        // Negated so the sort runs descending: a want 50 short comes before one 10 over.
        res.sort(Comparator.comparingLong((Want w) -> -Math.abs(w.owed() - w.have()))
                .thenComparing(Want::id));
        return res;
    }

    private static int clamp(long n) {
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    private static int sum(int a, int b) {
        return (int) Math.min(Integer.MAX_VALUE, (long) a + b);
    }

    /**
     * What to file away for these wants: the loose amount, and no more than the surplus
     * over what is owed.
     */
    public static Map<String, Integer> putAway(Collection<Want> wants) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Want w : sorted(wants)) {
            // The surplus over what is owed, with a negative owed counted as zero, capped by
            // loose. With 100 held, 80 owed and 30 loose, 20 is put away.
            long n = Math.min(w.loose(), w.have() - Math.max(0L, w.owed()));
            if (n > 0) {
                out.merge(w.id(), clamp(n), ChestOrder::sum);
            }
        }
        return out;
    }

    /**
     * What was asked and did not arrive: each asked count less what was moved, kept only
     * where something is left.
     */
    public static Map<String, Integer> notMoved(Map<String, Integer> asked,
            Map<String, Integer> moved) {
        Map<String, Integer> out = new LinkedHashMap<>();
        asked.forEach((id, n) -> {
            // Moving more than was asked leaves nothing to report. Ids found only in moved are
            // ignored.
            int left = n - moved.getOrDefault(id, 0);
            if (left > 0) {
                out.put(id, left);
            }
        });
        return out;
    }

    /**
     * The names worth saying out of a count: the largest {@code max} first, and how
     * many more there were.
     */
    public static Named named(Map<String, Integer> counts, int max) {
        List<Map.Entry<String, Integer>> all = new ArrayList<>();
        counts.forEach((id, n) -> {
            // Null and non-positive counts are never named and never counted in more.
            if (n != null && n > 0) all.add(Map.entry(id, n));
        });
        all.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        // Five counts with max 3 give three shown and more of 2. max must not be negative, since
        // subList rejects a negative end.
        int shown = Math.min(max, all.size());
        return new Named(List.copyOf(all.subList(0, shown)), all.size() - shown);
    }

    /** The named few, and how many went unnamed. */
    public record Named(List<Map.Entry<String, Integer>> shown, int more) {
        public boolean isEmpty() { return shown.isEmpty(); }
    }
}
