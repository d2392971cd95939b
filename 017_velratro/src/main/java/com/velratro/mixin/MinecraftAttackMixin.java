/*
 * Hooks the head of class_310.method_1536 so that eight module hooks learn of an attack attempt
 * before the original body runs. ShiftTap.attacked takes no argument; the other seven each receive
 * field_1765, read from the same instance, in the fixed order shown.
 */
package com.velratro.mixin;

import com.velratro.module.Atmosphere;
import com.velratro.module.Crosshair;
import com.velratro.module.FastExp;
import com.velratro.module.HitColor;
import com.velratro.module.HitEffect;
import com.velratro.module.HudExtras;
import com.velratro.module.ScreenExtras;
import com.velratro.module.ShiftTap;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class MinecraftAttackMixin {

    /**
     * The hook never cancels and never sets the Boolean result, so method_1536 returns exactly
     * what its own body computes.
     */
    @Inject(method = "method_1536", at = @At("HEAD"))
    private void velratro$shiftTap(CallbackInfoReturnable<Boolean> cir) {
        ShiftTap.attacked();
        // The double cast through Object lets the mixin class treat itself as class_310, because
        // at runtime this method lives inside class_310.
        HudExtras.HitCounter.attacked(((class_310) (Object) this).field_1765);
        ScreenExtras.HitSounds.attacked(((class_310) (Object) this).field_1765);
        Atmosphere.KillEffect.attacked(((class_310) (Object) this).field_1765);
        FastExp.attacked(((class_310) (Object) this).field_1765);
        HitColor.attacked(((class_310) (Object) this).field_1765);
        HitEffect.attacked(((class_310) (Object) this).field_1765);
        Crosshair.attacked(((class_310) (Object) this).field_1765);
    }
}
