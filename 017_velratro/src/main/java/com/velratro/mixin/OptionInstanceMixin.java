/*
 * Makes one class_7172 instance, the one returned by field_1690.method_42473(), report
 * Fullbright's gamma from method_41753 while Fullbright overrides gamma. Every other instance, and
 * that one when the override is off, returns its own value.
 */
package com.velratro.mixin;

import com.velratro.module.Fullbright;

import net.minecraft.class_310;
import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7172.class)
public abstract class OptionInstanceMixin<T> {

    @Inject(method = "method_41753", at = @At("HEAD"), cancellable = true)
    private void velratro$gamma(CallbackInfoReturnable<T> cir) {
        Fullbright fb = Fullbright.INSTANCE;
        if (fb == null || !fb.overridesGamma()) return;
        class_310 mc = class_310.method_1551();
        // The identity check is needed because the mixin applies to every class_7172. The null
        // guards let the original run before field_1690 exists.
        if (mc == null || mc.field_1690 == null || this != (Object) mc.field_1690.method_42473()) return;
        cir.setReturnValue((T) Double.valueOf(fb.gamma()));
    }
}
