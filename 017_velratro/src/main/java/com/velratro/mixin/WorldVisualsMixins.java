/*
 * Two hooks connect WorldVisuals to rendering. Emit forwards one render method's arguments at its
 * head without stopping it. Outline cancels another method outright whenever BlockOverlay reports
 * that it replaces the vanilla outline.
 */
package com.velratro.mixin;

import com.velratro.module.WorldVisuals;

import net.minecraft.class_11658;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Render hooks for the WorldVisuals module. */
public final class WorldVisualsMixins {
    private WorldVisualsMixins() {}

    /** Hands each render call to WorldVisuals before vanilla runs it. */
    @Mixin(class_863.class)
    public abstract static class Emit {
        @Inject(method = "method_23099", at = @At("HEAD"))
        private void velratro$emit(class_4604 matrices, double x, double y, double z,
                                 float tickDelta, CallbackInfo ci) {
            // This injection is not cancellable, so the vanilla body always follows with the same
            // arguments.
            WorldVisuals.emit(matrices, x, y, z, tickDelta);
        }
    }

    @Mixin(class_761.class)
    public abstract static class Outline {
        /** Skips the vanilla outline call when BlockOverlay replaces it. */
        @Inject(method = "method_74923", at = @At("HEAD"), cancellable = true)
        private void velratro$noVanillaOutline(class_4184 camera,
                                             class_11658 frustum, CallbackInfo ci) {
            // Cancelling at HEAD skips the entire vanilla method body for this call, not just part
            // of it.
            if (WorldVisuals.BlockOverlay.replacesVanilla()) ci.cancel();
        }
    }
}
