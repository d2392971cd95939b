// Stand-in for a framebuffer (Framebuffer) under intermediary names: no GL textures here, so ids are 0.
package net.minecraft;

public class class_276 {
    public int method_30277() { return 0; }
    public int method_30278() { return 0; }
    public com.mojang.blaze3d.textures.GpuTextureView method_71639() { return null; }

}
