package com.telrario.common.ghost;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * The GPU calls of the ghost renderer whose form differs between game versions. GhostRenderer262
 * holds the renderer and draws through 26.2's forms; GhostRenderer261 sets 26.1's before its first
 * call.
 */
interface GhostGpu {
    /** A builder of quads in the given format, writing into bytes. */
    BufferBuilder quads(ByteBufferBuilder bytes, VertexFormat format);

    /** The shared sequential index buffer for quads. */
    RenderSystem.AutoStorageIndexBuffer quadIndices();

    /** Sets a pipeline cloned from base to read vertices of the given format, with base's topology and bindings. */
    RenderPipeline.Builder layout(RenderPipeline.Builder builder, RenderPipeline base, VertexFormat format);

    /** The colour target with its write mask off. */
    ColorTargetState noColour(ColorTargetState colour);

    DepthStencilState depth(RenderPipeline pipeline);

    /**
     * The type ready to draw under the current model-view with pipeline, or with its own pipeline and
     * textures when pipeline is null; a cutout draw samples its first texture without mipmaps.
     */
    Draw draw(RenderType type, RenderPipeline pipeline, boolean cutout);

    /** Sets the buffers of one indexed draw on an open pass and draws. */
    void drawIndexed(RenderPass pass, GpuBuffer vertices, GpuBuffer indices, IndexType type,
                     int baseVertex, int firstIndex, int indexCount);

    /** A render type made ready to draw. */
    interface Draw {
        /** One indexed draw in a pass of its own. */
        void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, IndexType type,
                            int baseVertex, int firstIndex, int indexCount);

        /** A pass set up for this draw; the caller closes it. */
        RenderPass open();
    }
}
