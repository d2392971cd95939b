package com.charted.api;

/** Test stand-in for the optional Charted mod's map. */
public final class ChartedMap {
    public static void openAt(String dimension, int x, int z) {}
}
