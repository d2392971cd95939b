/*
 * Two hooks let CleanView.noDarkness() cancel a status effect's impact. class_765's method_42596
 * is made to return 0 after vanilla computes it. class_7286's method_42593 is made to return false
 * before it runs, but only on class_7284 instances. When noDarkness() is false, both hooks leave
 * vanilla's result as it is.
 */
package com.velratro.mixin;

import com.velratro.module.CleanView;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_5636;
import net.minecraft.class_7284;
import net.minecraft.class_7286;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Removes lighting and fog caused by the Darkness status effect. */
public final class DarknessMixins {
    private DarknessMixins() { }

    @Mixin(class_765.class)
    public abstract static class Light {
        @Inject(method = "method_42596", at = @At("RETURN"), cancellable = true)
        private void velratro$noDarkness(class_1309 entity, float tick, float scale,
                                       CallbackInfoReturnable<Float> info) {
            if (CleanView.noDarkness()) info.setReturnValue(0.0F);
        }
    }

    @Mixin(class_7286.class)
    public abstract static class Fog {
        @Inject(method = "method_42593", at = @At("HEAD"), cancellable = true)
        private void velratro$noDarknessFog(class_5636 camera, class_1297 entity,
                                          CallbackInfoReturnable<Boolean> info) {
            // The instanceof test limits the fog change to the class_7284 subtype; other
            // class_7286 types reaching this method keep vanilla's answer.
            if ((Object) this instanceof class_7284 && CleanView.noDarkness()) {
                info.setReturnValue(false);
            }
        }
    }
}
