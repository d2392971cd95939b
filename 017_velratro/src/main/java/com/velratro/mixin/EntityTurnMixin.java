package com.velratro.mixin;

import com.velratro.module.FreeLook;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the local player's turning to {@link FreeLook} while it is active,
 * leaving the player's own facing untouched.
 *
 * <p>{@code method_5872(double, double)} is cancelled and its deltas are fed to
 * {@link FreeLook#turn}. Other entities turn as usual.
 */
@Mixin(class_1297.class)
public abstract class EntityTurnMixin {

    @Inject(method = "method_5872", at = @At("HEAD"), cancellable = true)
    private void velratro$turn(double dx, double dy, CallbackInfo info) {
        // Identity check against field_1724. While it is null no entity matches, so nothing is
        // rerouted.
        if ((Object) this != class_310.method_1551().field_1724 || !FreeLook.active()) return;
        FreeLook.turn(dx, dy);
        info.cancel();
    }
}
