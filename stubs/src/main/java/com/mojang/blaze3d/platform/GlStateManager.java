// Stand-in for blaze3d's GlStateManager: remembers the blend, depth-test and cull switches (no GL context here).
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    public static boolean blend, depthTest, cull;

    private GlStateManager() {}

    public static void _enableBlend() { blend = true; }
    public static void _disableBlend() { blend = false; }
    public static void _enableDepthTest() { depthTest = true; }
    public static void _disableDepthTest() { depthTest = false; }
    public static void _enableCull() { cull = true; }
    public static void _disableCull() { cull = false; }
}
