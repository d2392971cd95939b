/*
 * Mixin applies this interface to RenderTarget and backs each method with the field named in its
 * annotation, so code holding a RenderTarget can cast it here to read or replace the textures it
 * draws into.
 */
package com.telrario.common.render.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for a RenderTarget's color and depth textures and their views.
 */
@Mixin(RenderTarget.class)
public interface RenderTargetTexturesMixin262 {

    @Accessor("colorTexture")
    GpuTexture telrario_render$colorTexture();

    /**
     * Each setter writes its one field only; a texture and its view are stored apart, so a caller
     * swapping a texture sets the matching view as well.
     */
    @Accessor("colorTexture")
    void telrario_render$setColorTexture(GpuTexture colorTexture);

    @Accessor("colorTextureView")
    GpuTextureView telrario_render$colorTextureView();

    @Accessor("colorTextureView")
    void telrario_render$setColorTextureView(GpuTextureView colorTextureView);

    @Accessor("depthTexture")
    GpuTexture telrario_render$depthTexture();

    @Accessor("depthTexture")
    void telrario_render$setDepthTexture(GpuTexture depthTexture);

    @Accessor("depthTextureView")
    GpuTextureView telrario_render$depthTextureView();

    @Accessor("depthTextureView")
    void telrario_render$setDepthTextureView(GpuTextureView depthTextureView);
}
