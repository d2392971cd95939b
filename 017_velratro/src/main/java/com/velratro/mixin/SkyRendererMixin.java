/*
 * Two nested mixins that let CleanView and CustomHud suppress sky and cloud drawing. Clouds
 * cancels class_761.method_62204 when noClouds is set. Sky cancels four class_9975 methods when
 * noStars or noEndSky is set, or when customSky is on. For method_62302, Sky either cancels it
 * under transparentSky or rewrites its int argument through CustomHud.skyColor.
 */
package com.velratro.mixin;

import com.velratro.module.CleanView;
import com.velratro.module.CustomHud;

import net.minecraft.class_243;
import net.minecraft.class_4063;
import net.minecraft.class_761;
import net.minecraft.class_9909;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class SkyRendererMixin {

    private SkyRendererMixin() {}

    @Mixin(class_761.class)
    public abstract static class Clouds {
        @Inject(method = "method_62204", at = @At("HEAD"), cancellable = true)
        private void velratro$clouds(class_9909 data, class_4063 status, class_243 color,
                                   long section, float alphaCutoff,
                                   int heightAboveClouds, float cellSize,
                                   CallbackInfo ci) {
            // The many parameters only mirror the target signature so the hook binds; none of them
            // are read.
            if (CleanView.noClouds()) ci.cancel();
        }
    }

    @Mixin(class_9975.class)
    public abstract static class Sky {
        @Inject(method = "method_62307", at = @At("HEAD"), cancellable = true)
        private void velratro$celestials(CallbackInfo ci) {
            // method_62307 and method_62306 share one condition, as do method_62312 and
            // method_73244, so each pair always switches together.
            if (CleanView.noStars() || CustomHud.customSky()) ci.cancel();
        }

        @Inject(method = "method_62306", at = @At("HEAD"), cancellable = true)
        private void velratro$sunrise(CallbackInfo ci) {
            if (CleanView.noStars() || CustomHud.customSky()) ci.cancel();
        }

        @Inject(method = "method_62312", at = @At("HEAD"), cancellable = true)
        private void velratro$end(CallbackInfo ci) {
            // customSky alone is enough to cancel, even when noEndSky is false.
            if (CleanView.noEndSky() || CustomHud.customSky()) ci.cancel();
        }

        @Inject(method = "method_73244", at = @At("HEAD"), cancellable = true)
        private void velratro$endFlash(CallbackInfo ci) {
            if (CleanView.noEndSky() || CustomHud.customSky()) ci.cancel();
        }

        /**
         * If this cancels, the color rewritten by velratro$skyColor is never used.
         */
        @Inject(method = "method_62302", at = @At("HEAD"), cancellable = true)
        private void velratro$transparent(int color, CallbackInfo ci) {
            if (CustomHud.transparentSky()) ci.cancel();
        }

        /**
         * skyColor receives the argument as passed, and its return value is the color the original
         * body uses when it runs.
         */
        @ModifyVariable(method = "method_62302", at = @At("HEAD"), argsOnly = true)
        private int velratro$skyColor(int color) {
            return CustomHud.skyColor(color);
        }
    }
}
