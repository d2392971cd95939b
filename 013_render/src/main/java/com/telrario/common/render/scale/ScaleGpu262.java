/*
 * Implements ScaleGpu on a device API that takes an explicit color format and exposes limits
 * through device info. The main target comes from the game renderer. Targets can copy the main
 * target's color format. Depth is cleared to 0.0, and the blit uses an instanced draw call. The
 * texture swap and its size exchange match the other backends, so WorldScaler can lend a target's
 * storage and take it back by swapping twice.
 */
package com.telrario.common.render.scale;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.telrario.common.render.mixin.RenderTargetTexturesMixin262;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Vector4f;

public final class ScaleGpu262 implements ScaleGpu {
    /**
     * An all-zero RGBA value, so cleared pixels are fully transparent.
     */
    private static final Vector4f CLEAR = new Vector4f(0f, 0f, 0f, 0f); // transparent

    @Override
    public RenderTarget mainTarget(GameRenderer gameRenderer) {
        // Asked of the game renderer instead of the client singleton.
        return gameRenderer.mainRenderTarget();
    }

    @Override
    public int maxTextureSize() {
        // The limit is read from the device info's limits, and WorldScaler exposes it as
        // maxTextureSize.
        return RenderSystem.getDevice().getDeviceInfo().limits().maxTextureSize();
    }

    // Null when 'like' lacks a color or depth texture to copy the format from
    @Override
    public RenderTarget createTarget(String label, int width, int height, RenderTarget like) {
        if (like == null) {
            // With no template, the color format is RGBA8_UNORM and depth is on.
            return new TextureTarget(label, width, height, true, GpuFormat.RGBA8_UNORM);
        }
        GpuTexture color = like.getColorTexture();
        // For example, a main target with no depth texture gives null here, and WorldScaler.lend
        // then returns false.
        if (color == null || like.getDepthTexture() == null) {
            return null;
        }
        // Only the color format is copied, and depth comes from the boolean flag.
        return new TextureTarget(label, width, height, true, color.getFormat());
    }

    @Override
    public void clear(RenderTarget target) {
        // Color goes to transparent and depth to 0.0 in one command.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(target.getColorTexture(), CLEAR,
                        target.getDepthTexture(), 0.0);
    }

    @Override
    public void swapTextures(RenderTarget a, RenderTarget b) {
        // These casts need the texture mixin on RenderTarget, or they throw ClassCastException.
        RenderTargetTexturesMixin262 ra = (RenderTargetTexturesMixin262) a;
        RenderTargetTexturesMixin262 rb = (RenderTargetTexturesMixin262) b;
        // a's handles are stored before b's overwrite them, then moved to b.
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
        // For example, with a at 1280x720 and b at 640x360, the sizes trade places along with the
        // textures.
        a.width = b.width;
        a.height = b.height;
        b.width = w;
        b.height = h;
    }

    @Override
    public void blit(RenderTarget from, RenderTarget to, boolean linear) {
        // The pass is closed by try-with-resources. No depth attachment is given, so the depth of
        // 'to' is not touched.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "TelraRio world upscale", to.getColorTextureView(), Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderPipelines.TRACY_BLIT);
            // The sampler filter follows 'linear', and clamp-to-edge keeps edge samples from
            // wrapping.
            pass.bindTexture("InSampler", from.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(linear ? FilterMode.LINEAR : FilterMode.NEAREST));
            // No vertex buffer is bound, and three vertices form the full-screen triangle.
            pass.draw(3, 1, 0, 0);
        }
    }

    @Override
    public void resizeWorldTargets(GameRenderer gameRenderer, int width, int height) {
        // Only the level renderer's targets change size here.
        Minecraft.getInstance().levelRenderer.resize(width, height);
    }
}
