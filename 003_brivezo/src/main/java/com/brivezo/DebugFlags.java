package com.brivezo;

/**
 * Runtime switches for debugging: each flag turns a single code path or log
 * stream on or off.
 */
public final class DebugFlags {
    private DebugFlags() {}

    /** Whether the vanilla fast paths are used. On by default. */
    private static volatile boolean vanillaFastPaths = true;
    /**
     * All flags are volatile, so a setter called on one thread is seen by readers on other
     * threads.
     */
    public static boolean useVanillaFastPaths() { return vanillaFastPaths; }
    public static void setVanillaFastPaths(boolean on) { vanillaFastPaths = on; }

    /**
     * Directional placement logging. Off by default.
     */
    private static volatile boolean logDirectionalPlacement = false;
    public static boolean logDirectionalPlacement() { return logDirectionalPlacement; }
    public static void setLogDirectionalPlacement(boolean on) { logDirectionalPlacement = on; }

    /** Verbose printer traces. Off by default. */
    private static volatile boolean logPrinter = false;
    public static boolean logPrinter() { return logPrinter; }
    public static void setLogPrinter(boolean on) { logPrinter = on; }
}
