// Stand-in for a render type made ready to draw: pipeline, output target, transforms, scissor and textures.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.List;

public record PreparedRenderType(RenderPipeline pipeline, OutputTarget outputTarget, GpuBufferSlice dynamicTransforms,
        ScissorState scissorState, List<Texture> textures) {

    /** A texture bound under a sampler name. */
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {}

    /** Draws indexed vertices with this type in one pass. */
    public void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, IndexType type, int baseVertex, int firstIndex, int indexCount) {
        try (RenderPass pass = new RenderPass(pipeline.name())) {
            pass.setPipeline(pipeline);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices, type);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            for (Texture t : textures) pass.bindTexture(t.name(), t.textureView(), t.sampler());
            pass.drawIndexed(indexCount, 1, firstIndex, baseVertex, 0);
        }
    }
}
