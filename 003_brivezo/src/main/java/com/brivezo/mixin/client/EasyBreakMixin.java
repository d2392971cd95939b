/*
 * Brackets the vanilla attack start and the held attack with DestroyAssist calls: a before-call at
 * the head of each, an afterAttack call when each returns, and for the held attack a chance to
 * skip vanilla entirely.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.assist.DestroyAssist;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets DestroyAssist wrap the vanilla start and continue attack handling. */
@Mixin(Minecraft.class)
public class EasyBreakMixin {

    /**
     * startAttack's Boolean result is only observed here; neither hook changes it.
     */
    @Inject(method = "startAttack", at = @At("HEAD"))
    private void buildprint$easyBreakStart(CallbackInfoReturnable<Boolean> cir) {
        DestroyAssist.beforeStart((Minecraft) (Object) this);
    }

    @Inject(method = "startAttack", at = @At("RETURN"))
    private void buildprint$easyBreakStarted(CallbackInfoReturnable<Boolean> cir) {
        DestroyAssist.afterAttack((Minecraft) (Object) this);
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void buildprint$easyBreakHeld(boolean leftClick, CallbackInfo ci) {
        // When beforeContinue answers true the vanilla body is skipped; cancelling at HEAD returns
        // before the body, so the RETURN hook below does not run for that call.
        if (DestroyAssist.beforeContinue((Minecraft) (Object) this, leftClick)) {
            ci.cancel();
        }
    }

    @Inject(method = "continueAttack", at = @At("RETURN"))
    private void buildprint$easyBreakDone(boolean leftClick, CallbackInfo ci) {
        DestroyAssist.afterAttack((Minecraft) (Object) this);
    }
}
