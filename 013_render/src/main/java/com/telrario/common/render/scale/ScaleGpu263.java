/*
 * Implements ScaleGpu on the newer GPU API packages. Target creation takes explicit color and
 * depth formats and can copy both from a template. The blit pipeline must be fetched in compiled
 * form before use, and the sampler is bound through setUniform. Resizing covers the level renderer
 * and also the game renderer's HUD 3D target, reached through a mixin accessor. As in the other
 * backends, swapTextures moves storage and sizes between two target objects, so lend and giveBack
 * each perform one swap.
 */
package com.telrario.common.render.scale;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.telrario.common.render.mixin.GameRendererHudTargetMixin263;
import com.telrario.common.render.mixin.RenderTargetTexturesMixin263;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Vector4f;

/**
 * Backend built on RenderPearl's GPU types.
 */
public final class ScaleGpu263 implements ScaleGpu {
    /**
     * An all-zero RGBA value, so cleared pixels are fully transparent.
     */
    private static final Vector4f CLEAR = new Vector4f(0f, 0f, 0f, 0f); // transparent

    @Override
    public RenderTarget mainTarget(GameRenderer gameRenderer) {
        // Read from the game renderer.
        return gameRenderer.mainRenderTarget();
    }

    @Override
    public int maxTextureSize() {
        // The device limit that WorldScaler exposes as maxTextureSize.
        return RenderSystem.getDevice().getDeviceInfo().limits().maxTextureSize();
    }

    // Null when 'like' lacks a color or depth texture to copy the formats from
    @Override
    public RenderTarget createTarget(String label, int width, int height, RenderTarget like) {
        // A template must supply both formats. If either texture is missing, the result is null
        // and WorldScaler.lend returns false.
        if (like != null) {
            GpuTexture color = like.getColorTexture();
            GpuTexture depth = like.getDepthTexture();
            if (color == null || depth == null) {
                return null;
            }
            // For example, a template with RGBA8_UNORM color and D32_FLOAT depth yields a new
            // target with those same two formats.
            return new TextureTarget(label, width, height, color.getFormat(), depth.getFormat());
        }
        // Without a template, the defaults are RGBA8_UNORM color and D32_FLOAT depth.
        return new TextureTarget(label, width, height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
    }

    @Override
    public void clear(RenderTarget target) {
        // Color is cleared to transparent and depth to 0.0 in one encoder command.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(target.getColorTexture(), CLEAR,
                        target.getDepthTexture(), 0.0);
    }

    @Override
    public void swapTextures(RenderTarget a, RenderTarget b) {
        // These casts use the 263 texture mixin and throw ClassCastException if it is not applied.
        RenderTargetTexturesMixin263 ra = (RenderTargetTexturesMixin263) a;
        RenderTargetTexturesMixin263 rb = (RenderTargetTexturesMixin263) b;
        // a's four handles are saved first so that b's can overwrite them.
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
        // For example, a at 1920x1080 and b at 960x540 become 960x540 and 1920x1080.
        a.width = b.width;
        a.height = b.height;
        b.width = w;
        b.height = h;
    }

    @Override
    public void blit(RenderTarget from, RenderTarget to, boolean linear) {
        // Try-with-resources ends the pass. No depth attachment is given, so the depth of 'to' is
        // untouched.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "TelraRio world upscale", to.getColorTextureView(), Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            // The pipeline is passed through RenderSystem.getCompiledPipeline before it is set on
            // the pass.
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.TRACY_BLIT_2));
            // The source texture and its sampler are bound under the shader name InSampler, with
            // the filter chosen by 'linear'.
            pass.setUniform("InSampler", from.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(linear ? FilterMode.LINEAR : FilterMode.NEAREST));
            // No vertex buffer is bound, and three vertices form the full-screen triangle.
            pass.draw(3, 1, 0, 0);
        }
    }

    @Override
    public void resizeWorldTargets(GameRenderer gameRenderer, int width, int height) {
        // Both targets are resized to the same size: the one lend asks for, or the main target's
        // own size when WorldScaler.restore runs.
        Minecraft.getInstance().levelRenderer.resize(width, height);
        ((GameRendererHudTargetMixin263) gameRenderer).telrario_render$hud3DTarget().resize(width, height);
    }
}
