/*
 * Mixin backs each method with the RenderTarget field named in its annotation, so a RenderTarget
 * cast to this interface can read or replace its color and depth textures and their views.
 */
package com.telrario.common.render.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The same RenderTarget texture accessors, typed with the renderpearl texture classes. */
@Mixin(RenderTarget.class)
public interface RenderTargetTexturesMixin263 {

    @Accessor("colorTexture")
    GpuTexture telrario_render$colorTexture();

    /**
     * Setting colorTexture leaves colorTextureView as it was, so a caller replacing the texture
     * sets the view too.
     */
    @Accessor("colorTexture")
    void telrario_render$setColorTexture(GpuTexture colorTexture);

    @Accessor("colorTextureView")
    GpuTextureView telrario_render$colorTextureView();

    @Accessor("colorTextureView")
    void telrario_render$setColorTextureView(GpuTextureView colorTextureView);

    @Accessor("depthTexture")
    GpuTexture telrario_render$depthTexture();

    /**
     * Likewise depthTextureView keeps its old value after this setter, so both are set together.
     */
    @Accessor("depthTexture")
    void telrario_render$setDepthTexture(GpuTexture depthTexture);

    @Accessor("depthTextureView")
    GpuTextureView telrario_render$depthTextureView();

    @Accessor("depthTextureView")
    void telrario_render$setDepthTextureView(GpuTextureView depthTextureView);
}
