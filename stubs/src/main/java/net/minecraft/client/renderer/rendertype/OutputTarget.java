// Stand-in for the game's named render output (main, translucent, particles, ...): the render target it draws into.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget();

    public RenderTarget getRenderTarget() { return net.minecraft.client.Minecraft.getInstance().getMainRenderTarget(); }
}
