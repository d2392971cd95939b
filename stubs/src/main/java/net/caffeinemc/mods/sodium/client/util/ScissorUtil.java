// Stand-in for the legacy (1.8.9) Sodium port's scissor helper: no renderer here, so the drawing just runs.
package net.caffeinemc.mods.sodium.client.util;

public final class ScissorUtil {
    private ScissorUtil() {}

    public static void withScissor(int x, int y, int width, int height, Runnable draw) {
        draw.run();
    }
}
