package com.brivezo.mixin.client;

import com.brivezo.client.assist.Excavator;
import com.brivezo.client.edit.EditorMode;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Guard against vanilla world interaction while the editor is active: attack, use and pick are cancelled.
 *  Continuing an attack without the left click is also cancelled while the excavator is busy. */
@Mixin(Minecraft.class)
public class EditorInteractionGuardMixin {

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void buildprint$noAttack(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value also cancels, so vanilla startAttack never runs and reports that
        // no attack started.
        if (EditorMode.isActive()) cir.setReturnValue(false);
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void buildprint$noContinueAttack(boolean leftClick, CallbackInfo ci) {
        if (EditorMode.isActive()) ci.cancel();
        else if (!leftClick && Excavator.busy()) ci.cancel();
    }

    /**
     * One handler serves both targets, so both must be void methods whose arguments the handler
     * can ignore.
     */
    @Inject(method = {"startUseItem", "pickBlockOrEntity"}, at = @At("HEAD"), cancellable = true)
    private void buildprint$noUseOrPick(CallbackInfo ci) {
        if (EditorMode.isActive()) ci.cancel();
    }
}
