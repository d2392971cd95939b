// 26.3 form of the game class net.minecraft.client.renderer.rendertype.PreparedRenderType, a stand-in: a render type made ready to draw (name, pipeline, order-independent-transparency set, transforms, scissor and textures).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.List;
import net.minecraft.client.renderer.StagedVertexBuffer;

public record PreparedRenderType(String name, RenderPipeline pipeline, Object oitPipelineSet, GpuBufferSlice dynamicTransforms,
        ScissorState scissorState, List<Texture> textures) {

    /** A texture bound under a sampler name. */
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {}

    /** Draws the indexed vertices the info names with this type, in the pass given. */
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info, RenderPass pass) {
        pass.setPipeline(pipeline);
        pass.setVertexBuffer(0, info.vertices().slice());
        pass.setIndexBuffer(info.indices(), info.indexType());
        if (dynamicTransforms != null) pass.setUniform("DynamicTransforms", dynamicTransforms);
        for (Texture t : textures) pass.bindTexture(t.name(), t.textureView(), t.sampler());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }
}
