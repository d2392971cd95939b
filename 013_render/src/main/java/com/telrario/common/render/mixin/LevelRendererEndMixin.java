/*
 * Injects at each return of LevelRenderer.render, so WorldRender.levelRendered runs after the
 * level pass on every exit path, early returns included.
 */
package com.telrario.common.render.mixin;

import com.telrario.common.render.WorldRender;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells WorldRender when LevelRenderer.render returns; optional (require = 0). */
@Mixin(LevelRenderer.class)
public class LevelRendererEndMixin {

    /**
     * If no render method matches, Mixin skips this hook without error, and levelRendered is then
     * never called from here.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void telrario_render$levelRendered(CallbackInfo ci) {
        WorldRender.levelRendered();
    }
}
