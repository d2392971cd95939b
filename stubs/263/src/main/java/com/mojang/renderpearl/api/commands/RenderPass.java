// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.commands.RenderPass: records the pipeline, bindings and indexed draws made through it (no GPU here).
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

    /** 26.3: a texture is bound under its sampler's uniform name. */
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) { bindTexture(name, view, sampler); }

    public void enableScissor(int x, int y, int width, int height) {}

    public void disableScissor() {}

    /** Non-indexed draws: vertices, instances, first vertex, first instance. */
    public void draw(int vertexCount, int instances, int firstVertex, int firstInstance) { drawIndexed(vertexCount, instances, firstVertex, 0, firstInstance); }

    public void drawIndexed(int indexCount, int instances, int firstIndex, int baseVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("render pass " + label + " is closed");
        if (pipeline == null) throw new IllegalStateException("render pass " + label + " has no pipeline");
        draws++;
    }

    @Override
    public void close() { closed = true; }
}
