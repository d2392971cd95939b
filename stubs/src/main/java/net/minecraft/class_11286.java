// Stand-in for the game class net.minecraft.class_11286 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11286 {
    public class_11286(java.lang.String a0) {}
    protected class_11286() {}
    public com.mojang.blaze3d.buffers.GpuBufferSlice method_71123(org.joml.Matrix4f a0) { return null; }
    public void close() {}
}
