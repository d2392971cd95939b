/*
 * Before the toast manager renders, it tells GameEvents.toastSlots how far the occupied toast
 * slots reach.
 */
package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.GameEvents;

import java.util.BitSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the extent of the occupied toast slots to {@link GameEvents#toastSlots} before the toasts render.
 */
@Mixin(ToastManager.class)
abstract class ToastManagerMixin {
    @Shadow @Final private BitSet occupiedSlots;

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void telrario_hooks$beforeToasts(GuiGraphicsExtractor ctx, CallbackInfo ci) {
        // BitSet.length() is the index of the highest set bit plus one, so occupied slots 0 and 3
        // give 4, and no occupied slots give 0.
        GameEvents.toastSlots(occupiedSlots.length());
    }
}
