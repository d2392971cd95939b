// Stand-in for blaze3d's RenderSystem: hands out the one GPU device.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    private static final org.joml.Matrix4f PROJECTION = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f MODEL_VIEW = new org.joml.Matrix4f();

    /** The projection matrix of the frame being drawn (the start and tests may set it). */
    public static org.joml.Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    /** The model-view matrix of the frame being drawn (the start and tests may set it). */
    public static org.joml.Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final org.joml.Matrix4fStack MODEL_VIEW_STACK = new org.joml.Matrix4fStack(16);
    private static Object projection, savedProjection;
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static org.joml.Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static void backupProjectionMatrix() { savedProjection = projection; }
    public static void restoreProjectionMatrix() { projection = savedProjection; }
    /** Sets the projection buffer slice and its kind. */
    public static void setProjectionMatrix(com.mojang.blaze3d.buffers.GpuBufferSlice slice, Object kind) { projection = slice; }


}
