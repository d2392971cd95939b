// Stand-in for the game's math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180f;
    public static final float RAD_TO_DEG = 180f / PI;

    private Mth() {}

    /**
     * Computes Math.sin exactly, while the game reads a 65536-entry table, so results differ
     * slightly.
     */
    public static float sin(double v) { return (float) Math.sin(v); }

    /**
     * Likewise exact, unlike the game's table.
     */
    public static float cos(double v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    /**
     * Exact Math.atan2, where the game's version is a table-based approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }

    public static float clamp(float v, float lo, float hi) { return Math.min(Math.max(v, lo), hi); }

    public static double clamp(double v, double lo, double hi) { return Math.min(Math.max(v, lo), hi); }

    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static int lerpDiscrete(float t, int a, int b) {
        int d = b - a;
        return a + floor(t * (d - 1)) + (t > 0 ? 1 : 0);
    }

    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }

    public static double square(double v) { return v * v; }

    public static float square(float v) { return v * v; }
}
