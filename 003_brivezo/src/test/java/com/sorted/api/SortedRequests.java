/*
 * Records the last take request and lets a test finish it by setting result. isRunning is true
 * from take until result is set. putAway and stop always report false.
 */
package com.sorted.api;

import java.util.Map;

/** Test stand-in for the optional Sorted mod's chest requests: a request runs until a result is set. */
public final class SortedRequests {
    public static Map<String, Integer> asked;
    public static Map<String, Integer> moved = Map.of();
    public static String result;

    public static boolean isAvailable() { return true; }

    public static String problem(String kind) { return null; }

    public static boolean take(String owner, Map<String, Integer> amounts) {
        // Map.copyOf keeps a copy that later changes by the caller do not reach, and it throws on
        // null keys or values.
        asked = Map.copyOf(amounts);
        // Clearing result makes the new request count as running.
        result = null;
        return true;
    }

    public static boolean putAway(String owner, Map<String, Integer> amounts) { return false; }

    /**
     * Before any take, asked is null, so nothing is running.
     */
    public static boolean isRunning(String owner) { return asked != null && result == null; }

    public static boolean stop(String owner) { return false; }

    public static Map<String, Integer> moved(String owner) { return moved; }

    public static String result(String owner) { return result; }
}
