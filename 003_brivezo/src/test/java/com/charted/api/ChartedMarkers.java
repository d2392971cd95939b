package com.charted.api;

/** Test stand-in for the optional Charted mod's markers: the chunk pairs last marked, null once removed. */
public final class ChartedMarkers {
    public static int[] marked;

    public static void chunks(String owner, String set, String dimension, int[] chunks, int fill, int outline, String label) {
        marked = chunks.clone();
    }

    public static void remove(String owner, String set) {
        marked = null;
    }
}
