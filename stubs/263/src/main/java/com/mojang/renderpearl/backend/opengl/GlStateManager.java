// Stand-in for blaze3d's GL state cache (26.1/26.2): the framebuffer and texture bindings, held; no GL context here.
package com.mojang.renderpearl.backend.opengl;

public final class GlStateManager {
    public static int readFramebuffer, drawFramebuffer, boundTexture;

    private GlStateManager() {}

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == 0x8CA8 || target == 0x8D40) readFramebuffer = framebuffer;
        if (target == 0x8CA9 || target == 0x8D40) drawFramebuffer = framebuffer;
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {}

    public static void _bindTexture(int texture) { boundTexture = texture; }
}
