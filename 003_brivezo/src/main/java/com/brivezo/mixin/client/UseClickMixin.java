/*
 * Both injections target useItemOn and useItem alike: the HEAD hook runs before either method's
 * body, and the RETURN hook runs at every return point, so each use call gets one report before
 * and one after.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.net.ClickAnswers;
import com.brivezo.client.net.UseLimit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports each use click to UseLimit before it runs and to ClickAnswers once it returns. */
@Mixin(MultiPlayerGameMode.class)
public abstract class UseClickMixin {

    @Inject(method = {"useItemOn", "useItem"}, at = @At("HEAD"))
    private void buildprint$sent(CallbackInfoReturnable<?> cir) {
        UseLimit.sent();
    }

    @Inject(method = {"useItemOn", "useItem"}, at = @At("RETURN"))
    private void buildprint$numbered(CallbackInfoReturnable<?> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        // Skipped when no client level is loaded, so ClickAnswers only ever receives a non-null
        // level.
        if (level != null) ClickAnswers.latest(level);
    }
}
