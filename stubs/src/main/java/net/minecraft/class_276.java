// Stand-in for a framebuffer (Framebuffer) under intermediary names: no GL textures here, so ids are 0.
package net.minecraft;

public class class_276 {
    /** The colour attachment: a GL texture id (int) to the older generation's callers, a GpuTexture to the newer one's.
     *  No texture exists here, so it is 0 as an id and null as a texture. */
    @SuppressWarnings("unchecked")
    public <T> T method_30277() { return (T) null; }
    public int method_30278() { return 0; }
    public com.mojang.blaze3d.textures.GpuTextureView method_71639() { return null; }


}
