/*
 * Blocks the local player's drop action at its head while SlotLock.blocks() reports true.
 */
package com.velratro.mixin;

import com.velratro.module.SlotLock;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Замок слота: отменяет выброс выделенного предмета, пока {@link SlotLock} его запрещает.
 */
@Mixin(class_746.class)
public abstract class LocalPlayerDropMixin {

    @Inject(method = "method_7290", at = @At("HEAD"), cancellable = true)
    private void velratro$lock(boolean fullStack, CallbackInfoReturnable<Boolean> cir) {
        // Setting false cancels the vanilla drop and reports that nothing was dropped. fullStack
        // does not affect the decision.
        if (SlotLock.blocks()) cir.setReturnValue(false);
    }
}
