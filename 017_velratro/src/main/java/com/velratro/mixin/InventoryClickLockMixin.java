/*
 * Cancels container slot clicks at the head of class_636.method_2906 before vanilla sends them.
 * Clicks are stopped by the slot lock's key or by the SlotLock static rule.
 */
package com.velratro.mixin;

import com.velratro.module.KeyInput;
import com.velratro.module.SlotLock;

import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_310;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_636.class)
public abstract class InventoryClickLockMixin {

    @Inject(method = "method_2906", at = @At("HEAD"), cancellable = true)
    private void velratro$lockSlot(int containerId, int slotId, int buttonNum,
                                 class_1713 clickType, class_1657 player,
                                 CallbackInfo ci) {
        SlotLock lock = SlotLock.INSTANCE;
        class_310 mc = class_310.method_1551();
        // While the lock is active and its toggle key is held, every click is cancelled, whatever
        // the slot or button.
        if (lock != null && lock.isActive() && KeyInput.isDown(mc.method_22683(), lock.toggleKey.key)) {
            ci.cancel();
            return;
        }
        // This static check runs even when the instance is null or inactive. It receives the slot,
        // button and click type.
        if (SlotLock.blocksInventoryClick(slotId, buttonNum, clickType)) {
            ci.cancel();
        }
    }
}
