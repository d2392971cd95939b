/*
 * Hooks vanilla at three points so Atmosphere can override what the client sees. Rain and thunder
 * levels are taken after vanilla computes them and passed through Atmosphere.World. The client
 * world's day time can be replaced before vanilla computes it. A nametag-visibility check is
 * forced true for the entities that Atmosphere.SelfNametag picks.
 */
package com.velratro.mixin;

import com.velratro.module.Atmosphere;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_638;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Client-side overrides for world time, weather and own nametag visibility. */
public final class AtmosphereMixins {

    @Mixin(class_1937.class)
    public abstract static class Weather {
        @Inject(method = "method_8430", at = @At("RETURN"), cancellable = true)
        private void velratro$rain(float delta, CallbackInfoReturnable<Float> info) {
            // Only class_638 instances are changed, so other class_1937 instances keep their
            // vanilla rain value.
            if ((Object) this instanceof class_638) {
                info.setReturnValue(Atmosphere.World.rain(info.getReturnValue()));
            }
        }

        @Inject(method = "method_8478", at = @At("RETURN"), cancellable = true)
        private void velratro$thunder(float delta, CallbackInfoReturnable<Float> info) {
            if ((Object) this instanceof class_638) {
                info.setReturnValue(Atmosphere.World.thunder(info.getReturnValue()));
            }
        }
    }

    @Mixin(class_638.class_5271.class)
    public abstract static class Time {
        @Inject(method = "method_217", at = @At("HEAD"), cancellable = true)
        private void velratro$time(CallbackInfoReturnable<Long> info) {
            long value = Atmosphere.World.dayTime();
            // A negative value from Atmosphere means no override, so vanilla's time is kept; zero
            // or above replaces it.
            if (value >= 0) info.setReturnValue(value);
        }
    }

    @Mixin(class_922.class)
    public abstract static class Name {
        @Inject(method = "method_4055(Lnet/minecraft/class_1309;D)Z",
                at = @At("HEAD"), cancellable = true)
        private void velratro$self(class_1309 entity, double distance, CallbackInfoReturnable<Boolean> info) {
            if (Atmosphere.SelfNametag.shows(entity)) info.setReturnValue(true);
        }
    }
}
