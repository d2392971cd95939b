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
    public static java.lang.Object getSamplerCache() { return null; }
    public static void backupProjectionMatrix() {}
    public static java.lang.Object getModelViewStack() { return null; }
    public static void restoreProjectionMatrix() {}
    public static java.lang.Object setProjectionMatrix(java.lang.Object a0, java.lang.Object a1) { return null; }

}
