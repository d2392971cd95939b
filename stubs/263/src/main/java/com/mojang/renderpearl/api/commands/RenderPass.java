// Stand-in for blaze3d's render pass: records the pipeline, bindings and indexed draws made through it (no GPU here).
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.LinkedHashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    /** Indexed draws made through every pass: the count the stand-in keeps of the GPU's work. */
    public static int draws;

    private final String label;
    private RenderPipeline pipeline;
    private final Map<String, Object> bound = new LinkedHashMap<>();
    private boolean closed;

    public RenderPass(String label) { this.label = label; }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }

    public RenderPipeline pipeline() { return pipeline; }

    public void setVertexBuffer(int slot, GpuBufferSlice vertices) { bound.put("vertex" + slot, vertices); }

    public void setIndexBuffer(GpuBuffer indices, IndexType type) { bound.put("index", indices); }

    public void setUniform(String name, GpuBufferSlice value) { bound.put(name, value); }

    public void setUniform(String name, GpuBuffer value) { bound.put(name, value); }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) { bound.put(name, view); }

    public void enableScissor(int x, int y, int width, int height) {}

    public void disableScissor() {}

    /** Non-indexed draws: 26.2's (vertices, instances, first vertex, first instance) and 26.1's (first vertex, vertices). */
    public void draw(int vertexCount, int instances, int firstVertex, int firstInstance) { drawIndexed(vertexCount, instances, firstVertex, 0, firstInstance); }

    public void draw(int firstVertex, int vertexCount) { draw(vertexCount, 1, firstVertex, 0); }

    /** 26.1's form: the whole buffer. */
    public void setVertexBuffer(int slot, GpuBuffer vertices) { bound.put("vertex" + slot, vertices); }

    /** 26.1's form, without a first instance. */
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instances) { drawIndexed(indexCount, instances, firstIndex, baseVertex, 0); }

    public void drawIndexed(int indexCount, int instances, int firstIndex, int baseVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("render pass " + label + " is closed");
        if (pipeline == null) throw new IllegalStateException("render pass " + label + " has no pipeline");
        draws++;
    }

    @Override
    public void close() { closed = true; }
}
