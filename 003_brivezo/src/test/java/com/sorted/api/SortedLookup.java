package com.sorted.api;

import java.util.HashMap;
import java.util.Map;

/** Test stand-in for Sorted's index: what it last counted in each container (read only where a test loads "sorted"). */
public final class SortedLookup {
    /** Counted contents by block position. */
    public static final Map<Long, Map<String, Integer>> COUNTED = new HashMap<>();
    /** When the counts were taken. */
    public static long seenAt;

    public static boolean isAvailable() { return true; }

    public static Map<String, Integer> contentsAt(String dimension, long pos) { return COUNTED.get(pos); }

    public static long lastSeenAt(String dimension, long pos) { return COUNTED.containsKey(pos) ? seenAt : 0L; }
}
