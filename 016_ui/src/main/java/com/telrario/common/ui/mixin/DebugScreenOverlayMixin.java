package com.telrario.common.ui.mixin;

import com.telrario.common.compat.DebugOverlayOrder;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The regular debug-overlay pass is skipped once after a screen drew the overlay beneath itself
 * (DebugUnderScreens), so the overlay is not drawn twice in one frame.
 */
@Mixin(DebugScreenOverlay.class)
public class DebugScreenOverlayMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void telrario_ui$skipDrawnUnder(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (DebugOverlayOrder.skipOver()) ci.cancel();
    }
}
