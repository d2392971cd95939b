/*
 * Rewrites the class_2561 that class_355.method_1918 returns for a class_640 in three steps:
 * Streamer hiding, then TabCustomizer decoration, then Activity's badge.
 */
package com.velratro.mixin;

import com.velratro.module.Activity;
import com.velratro.module.GameHelpers;
import com.velratro.module.TabCustomizer;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_355.class)
public abstract class PlayerTabOverlayMixin {

    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void velratro$badge(class_640 info, CallbackInfoReturnable<class_2561> cir) {
        // Streamer hiding returns early, so a hidden name gets the fixed text "Игрок" with no
        // decoration or badge.
        if (GameHelpers.Streamer.hides(info.method_2966().name())) {
            cir.setReturnValue(class_2561.method_43470("Игрок"));
            return;
        }
        TabCustomizer tab = TabCustomizer.INSTANCE;
        if (tab != null && tab.isActive()) cir.setReturnValue(tab.decorate(info, cir.getReturnValue()));
        // The badge wraps the value as it stands by now, so it applies on top of TabCustomizer's
        // result when that ran.
        if (Activity.hasMod(info.method_2966().name()))
            cir.setReturnValue(Activity.badge(cir.getReturnValue()));
    }
}
