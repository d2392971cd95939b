/*
 * Runs when the volume computation returns and multiplies its result by Volume.factor for the same
 * sound.
 */
package com.velratro.mixin;

import com.velratro.module.Volume;

import net.minecraft.class_1113;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales each sound's computed volume by the factor the Volume module gives for it. */
@Mixin(class_1140.class)
public abstract class SoundEngineMixin {
    @Inject(method = "method_4853(Lnet/minecraft/class_1113;)F", at = @At("RETURN"), cancellable = true)
    private void velratro$volume(class_1113 sound, CallbackInfoReturnable<Float> ci) {
        float factor = Volume.factor(sound);
        // A factor of 1.0 leaves the result untouched, while 0.5 turns a computed 0.8 into 0.4.
        // setReturnValue works only because the injection is cancellable.
        if (factor != 1.0f) ci.setReturnValue(ci.getReturnValue() * factor);
    }
}
