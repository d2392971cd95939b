/*
 * Filters and resizes particles made by class_702.method_3056 using two hooks on the same call.
 * hidden is evaluated again in the RETURN hook, so Particles.hide and HitColor.hidesParticle need
 * to give the same answer within one call for the two hooks to agree.
 */
package com.velratro.mixin;

import com.velratro.module.HitColor;
import com.velratro.module.Particles;

import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_702.class)
public abstract class ParticleEngineMixin {

    /**
     * Hidden particles are refused, except the two types keepsObject lists. Those are still
     * created, then handled in velratro$size.
     */
    @Inject(method = "method_3056", at = @At("HEAD"), cancellable = true)
    private void velratro$filter(class_2394 options, double x, double y, double z,
                               double speedX, double speedY, double speedZ,
                               CallbackInfoReturnable<class_703> cir) {
        if (!hidden(options)) return;
        if (!keepsObject(options)) cir.setReturnValue(null);
    }

    @Unique
    private static boolean hidden(class_2394 options) {
        // Either module can hide a particle; HitColor is given only the particle type, while
        // Particles sees the full options.
        return Particles.hide(options) || HitColor.hidesParticle(options.method_10295());
    }

    @Unique
    private static boolean keepsObject(class_2394 options) {
        class_2396<?> type = options.method_10295();
        // Reference comparison works because both are the single registered type constants.
        return type == class_2398.field_11248 || type == class_2398.field_17909;
    }

    @Inject(method = "method_3056", at = @At("RETURN"))
    private void velratro$size(class_2394 options, double x, double y, double z,
                             double speedX, double speedY, double speedZ,
                             CallbackInfoReturnable<class_703> cir) {
        class_703 particle = cir.getReturnValue();
        // Null means no particle exists to adjust, whether the HEAD hook refused it or the
        // original produced none.
        if (particle == null) return;
        if (hidden(options)) particle.method_3085();
        else Particles.resize(particle);
    }
}
