/*
 * Mixin applies this interface to GameRenderer, so casting a GameRenderer to it gives a getter for
 * the private hud3DTarget field.
 */
package com.telrario.common.render.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor for GameRenderer's hud3DTarget. */
@Mixin(GameRenderer.class)
public interface GameRendererHudTargetMixin263 {

    @Accessor("hud3DTarget")
    RenderTarget telrario_render$hud3DTarget();
}
