package com.telrario.common.render.mixin;

import com.telrario.common.render.WorldRender;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The frame points {@link WorldRender} draws at: after the world pass, right before the HUD, and once at the
 * end of the frame (which stands down when the before-HUD or pack draw already ran the after-level draws).
 */
@Mixin(GameRenderer.class)
public class GameRendererFrameMixin {

    @Inject(method = "renderLevel", at = @At("TAIL"), require = 0)
    private void telrario_render$afterWorld(CallbackInfo ci) {
        WorldRender.afterWorld();
    }

    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/Gui;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V"),
            require = 0)
    private void telrario_render$beforeHud(CallbackInfo ci) {
        WorldRender.beforeHud();
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void telrario_render$endOfLevel(CallbackInfo ci) {
        WorldRender.endOfLevel();
    }
}
