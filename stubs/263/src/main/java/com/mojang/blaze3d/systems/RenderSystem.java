// 26.3 form of the game class com.mojang.blaze3d.systems.RenderSystem, a stand-in: hands out the one GPU device.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.commands.RenderPass;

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

    /** 26.3: the pipeline made ready to bind (nothing is compiled here). */
    public static com.mojang.renderpearl.api.pipeline.RenderPipeline getCompiledPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) { return pipeline; }
    public static org.joml.Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    private static com.mojang.blaze3d.ProjectionType projectionType = com.mojang.blaze3d.ProjectionType.PERSPECTIVE;

    public static com.mojang.blaze3d.ProjectionType getProjectionType() { return projectionType; }

    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getProjectionMatrixBuffer() {
        return projection instanceof com.mojang.renderpearl.api.buffers.GpuBufferSlice slice ? slice : null;
    }

    public static void backupProjectionMatrix() { savedProjection = projection; }
    public static void restoreProjectionMatrix() { projection = savedProjection; }
    /** Sets the projection buffer slice and its kind. */
    public static void setProjectionMatrix(com.mojang.renderpearl.api.buffers.GpuBufferSlice slice, Object kind) { projection = slice; }



    /** Textures a draw writes into instead of its target's own (set while drawing into another target). */
    public static com.mojang.renderpearl.api.textures.GpuTextureView outputColorTextureOverride, outputDepthTextureOverride;

    private static com.mojang.renderpearl.api.buffers.GpuBufferSlice shaderFog;

    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getShaderFog() { return shaderFog; }

    public static void setShaderFog(com.mojang.renderpearl.api.buffers.GpuBufferSlice fog) { shaderFog = fog; }

    /** Binds the projection, fog and globals uniforms every pass uses. */
    public static void bindDefaultUniforms(RenderPass pass) {
        if (shaderFog != null) pass.setUniform("Fog", shaderFog);
    }

    private static final java.util.Map<com.mojang.renderpearl.api.pipeline.PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new java.util.EnumMap<>(com.mojang.renderpearl.api.pipeline.PrimitiveTopology.class);

    public static AutoStorageIndexBuffer getSequentialBuffer(com.mojang.renderpearl.api.pipeline.PrimitiveTopology mode) {
        return SEQUENTIAL.computeIfAbsent(mode, AutoStorageIndexBuffer::new);
    }

    /** A shared index buffer numbering primitives in order, grown to the largest index count asked for. */
    public static final class AutoStorageIndexBuffer {
        private final com.mojang.renderpearl.api.pipeline.PrimitiveTopology mode;
        private com.mojang.renderpearl.api.buffers.GpuBuffer buffer;
        private int indexCount;

        AutoStorageIndexBuffer(com.mojang.renderpearl.api.pipeline.PrimitiveTopology mode) { this.mode = mode; }

        public com.mojang.renderpearl.api.buffers.GpuBuffer getBuffer(int indices) {
            if (buffer == null || indices > indexCount) {
                indexCount = Math.max(indices, indexCount * 2);
                buffer = new com.mojang.renderpearl.api.buffers.GpuBuffer((long) indexCount * type().bytes);
            }
            return buffer;
        }

        public com.mojang.renderpearl.api.pipeline.IndexType type() { return com.mojang.renderpearl.api.pipeline.IndexType.least(indexCount / Math.max(1, mode.indexLength) * mode.primitiveLength); }
    }
}
