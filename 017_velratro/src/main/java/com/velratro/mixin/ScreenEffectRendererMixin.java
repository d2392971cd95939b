/*
 * Two static HEAD hooks on class_4603. One cancels method_23070 while CleanView.noFire() is true;
 * the other cancels method_23069 while CleanView.noWater() is true. Each flag is read on every
 * call, so a toggle takes effect at the next call.
 */
package com.velratro.mixin;

import com.velratro.module.CleanView;

import net.minecraft.class_1058;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4603.class)
public abstract class ScreenEffectRendererMixin {

    /**
     * The hook is static to match a static target, and its parameters mirror the target's so Mixin
     * can bind it.
     */
    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true)
    private static void velratro$noFire(class_4587 poseStack, class_4597 buffers,
                                      class_1058 sprite, CallbackInfo ci) {
        if (CleanView.noFire()) ci.cancel();
    }

    @Inject(method = "method_23069", at = @At("HEAD"), cancellable = true)
    private static void velratro$noWater(class_310 mc, class_4587 poseStack,
                                       class_4597 buffers, CallbackInfo ci) {
        if (CleanView.noWater()) ci.cancel();
    }
}
