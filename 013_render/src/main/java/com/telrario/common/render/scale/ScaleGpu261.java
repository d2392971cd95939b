/*
 * Implements ScaleGpu on a device API whose targets take only a depth flag. The main target comes
 * from the client singleton. swapTextures exchanges the color and depth textures and views, plus
 * the sizes, of two targets through a mixin accessor. Each target object therefore stays the same
 * while its storage changes hands. blit draws a three-vertex triangle into the target's color
 * view, sampling the source with clamp-to-edge.
 */
package com.telrario.common.render.scale;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.telrario.common.render.mixin.RenderTargetTexturesMixin262;

import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;

public final class ScaleGpu261 implements ScaleGpu {
    /**
     * Packed as one int, so every channel is zero, alpha included.
     */
    private static final int CLEAR = 0x00000000; // transparent

    @Override
    public RenderTarget mainTarget(GameRenderer gameRenderer) {
        return Minecraft.getInstance().getMainRenderTarget();
    }

    @Override
    public int maxTextureSize() {
        return RenderSystem.getDevice().getMaxTextureSize();
    }

    // 'like' is ignored here.
    @Override
    public RenderTarget createTarget(String label, int width, int height, RenderTarget like) {
        // The flag requests a depth buffer. The result is never null, so WorldScaler.lend cannot
        // fail at creation with this backend.
        return new TextureTarget(label, width, height, true);
    }

    @Override
    public void clear(RenderTarget target) {
        // Color goes to CLEAR and depth to 1.0 in a single encoder command.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(target.getColorTexture(), CLEAR,
                        target.getDepthTexture(), 1.0);
    }

    @Override
    public void swapTextures(RenderTarget a, RenderTarget b) {
        // These casts throw ClassCastException unless the mixin is applied to RenderTarget.
        RenderTargetTexturesMixin262 ra = (RenderTargetTexturesMixin262) a;
        RenderTargetTexturesMixin262 rb = (RenderTargetTexturesMixin262) b;
        // All four of a's handles are saved before being overwritten, so they can then move to b.
        GpuTexture color = ra.telrario_render$colorTexture();
        GpuTextureView colorView = ra.telrario_render$colorTextureView();
        GpuTexture depth = ra.telrario_render$depthTexture();
        GpuTextureView depthView = ra.telrario_render$depthTextureView();
        ra.telrario_render$setColorTexture(rb.telrario_render$colorTexture());
        ra.telrario_render$setColorTextureView(rb.telrario_render$colorTextureView());
        ra.telrario_render$setDepthTexture(rb.telrario_render$depthTexture());
        ra.telrario_render$setDepthTextureView(rb.telrario_render$depthTextureView());
        rb.telrario_render$setColorTexture(color);
        rb.telrario_render$setColorTextureView(colorView);
        rb.telrario_render$setDepthTexture(depth);
        rb.telrario_render$setDepthTextureView(depthView);

        int w = a.width; // the sizes travel with the textures
        int h = a.height;
        // For example, if a is 1920x1080 and b is 960x540, a reports 960x540 afterwards and b
        // reports 1920x1080.
        a.width = b.width;
        a.height = b.height;
        b.width = w;
        b.height = h;
    }

    // Full-screen triangle that stretches from's color over the whole of to.
    @Override
    public void blit(RenderTarget from, RenderTarget to, boolean linear) {
        // Try-with-resources closes the pass and ends it before any later command is recorded.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "TelraRio world upscale", to.getColorTextureView(), OptionalInt.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderPipelines.TRACY_BLIT);
            pass.bindTexture("InSampler", from.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(linear ? FilterMode.LINEAR : FilterMode.NEAREST));
            // No vertex buffer is bound, and three vertices starting at index 0 make up the
            // triangle.
            pass.draw(0, 3);
        }
    }

    @Override
    public void resizeWorldTargets(GameRenderer gameRenderer, int width, int height) {
        // Only the level renderer is resized, and gameRenderer goes unused.
        Minecraft.getInstance().levelRenderer.resize(width, height);
    }
}
