/*
 * Post-processes the result of class_1657's method_5476 in a fixed priority. A name hidden by the
 * streamer option becomes the literal "Игрок". Otherwise Atmosphere.SelfNametag may decorate it.
 * Otherwise, players that Activity knows as mod users get a badge.
 */
package com.velratro.mixin;

import com.velratro.module.Activity;
import com.velratro.module.Atmosphere;
import com.velratro.module.GameHelpers;

import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adjusts player display names: streamer hiding, own nametag and the mod badge. */
@Mixin(class_1657.class)
public abstract class EntityNameMixin {
    @Inject(method = "method_5476", at = @At("RETURN"), cancellable = true)
    private void velratro$badge(CallbackInfoReturnable<class_2561> info) {
        String name = ((class_1657) (Object) this).method_5477().getString();
        // The early returns make these cases exclusive: a hidden name never gets the self
        // decoration or the badge.
        if (GameHelpers.Streamer.hides(name)) {
            info.setReturnValue(class_2561.method_43470("Игрок"));
            return;
        }
        if (Atmosphere.SelfNametag.shows(this)) {
            info.setReturnValue(Atmosphere.SelfNametag.decorate(this, info.getReturnValue()));
            return;
        }
        if (Activity.hasMod(name)) {
            info.setReturnValue(Activity.badge(info.getReturnValue()));
        }
    }
}
