package com.brivezo.client.save;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/**
 * The gap bookkeeping of a chunk-by-chunk save, without the game: the set of
 * chunks still to be seen, their boundary edges for drawing, and the nearest
 * ones to a position.
 */
final class MissingChunks {

    private final Set<Long> left;
    private final int total;

    MissingChunks(Set<Long> missing, int total) {
        // Works on a copy, so seen() never changes the caller's set.
        this.left = new HashSet<>(missing);
        this.total = total;
    }

    static long key(int chunkX, int chunkZ) {
        // The z mask stops a negative z from sign-extending over the x half. key(1, -1) is
        // 0x00000001FFFFFFFF, and z() recovers -1 from the low 32 bits.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    static int x(long key) {
        return (int) (key >> 32);
    }

    static int z(long key) {
        return (int) key;
    }

    int left() {
        return left.size();
    }

    int total() {
        return total;
    }

    boolean done() {
        return left.isEmpty();
    }

    /**
     * One chunk no longer missing.
     */
    void seen(long key) {
        left.remove(key);
    }

    List<Long> snapshot() {
        // Returns a copy, so callers can iterate it while seen() removes keys.
        return new ArrayList<>(left);
    }

    /**
     * The outline of the missing field as line segments {x1, z1, x2, z2} in
     * chunk units, restricted to missing chunks within {@code radius} chunks of
     * the given position. Adjacent unit edges on the same line merge into runs.
     */
    List<int[]> edges(int playerX, int playerZ, int radius) {
        // A boundary lies wherever a missing chunk's neighbour is not missing.
        Map<Integer, TreeSet<Integer>> across = new HashMap<>();
        Map<Integer, TreeSet<Integer>> along = new HashMap<>();
        for (long key : left) {
            int cx = x(key);
            int cz = z(key);
            // Only chunks inside this square are outlined, but neighbours are checked against the
            // whole set, so outlines are correct at the square's border.
            if (Math.abs(cx - playerX) > radius || Math.abs(cz - playerZ) > radius) {
                continue;
            }
            if (!left.contains(key(cx, cz - 1))) {
                // The key is the z of the line, so a south edge goes under cz + 1. The value is
                // the x where a unit segment starts.
                across.computeIfAbsent(cz, k -> new TreeSet<>()).add(cx);
            }
            if (!left.contains(key(cx, cz + 1))) {
                across.computeIfAbsent(cz + 1, k -> new TreeSet<>()).add(cx);
            }
            if (!left.contains(key(cx - 1, cz))) {
                along.computeIfAbsent(cx, k -> new TreeSet<>()).add(cz);
            }
            if (!left.contains(key(cx + 1, cz))) {
                along.computeIfAbsent(cx + 1, k -> new TreeSet<>()).add(cz);
            }
        }
        List<int[]> edges = new ArrayList<>();
        across.forEach((z, xs) -> runs(xs, (a, b) -> edges.add(new int[]{a, z, b, z})));
        along.forEach((x, zs) -> runs(zs, (a, b) -> edges.add(new int[]{x, a, x, b})));
        return edges;
    }

    /**
     * Merges consecutive unit starts into segments with an exclusive end. For example, {2, 3, 4,
     * 7} gives (2, 5) and (7, 8).
     */
    private static void runs(TreeSet<Integer> starts, java.util.function.BiConsumer<Integer, Integer> out) {
        Integer first = null;
        Integer last = null;
        for (int s : starts) {
            if (last != null && s != last + 1) {
                out.accept(first, last + 1);
                first = null;
            }
            first = first == null ? s : first;
            last = s;
        }
        if (first != null) {
            out.accept(first, last + 1);
        }
    }

    /**
     * Up to {@code limit} missing chunks, closest to the given chunk position
     * first.
     */
    List<Long> nearest(int playerX, int playerZ, int limit) {
        List<Long> sorted = new ArrayList<>(left);
        // Squares are taken in long so large coordinates cannot overflow.
        sorted.sort(Comparator.comparingLong(k -> {
            long dx = x(k) - playerX;
            long dz = z(k) - playerZ;
            return dx * dx + dz * dz;
        }));
        // limit must not be negative, or subList throws.
        return sorted.subList(0, Math.min(limit, sorted.size()));
    }
}
