// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.backend.opengl.GlStateManager: the GL state cache, holding the framebuffer and texture bindings; no GL context here.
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
