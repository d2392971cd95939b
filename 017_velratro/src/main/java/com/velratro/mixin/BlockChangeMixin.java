/*
 * Reports each client-world block change to ItemHelper as two flags: the method_26215 result of
 * the current state and of the incoming state.
 */
package com.velratro.mixin;

import com.velratro.module.ItemHelper;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public abstract class BlockChangeMixin {
    /** Fires before the state swap so the previous block is still readable. */
    @Inject(method = "method_41928", at = @At("HEAD"))
    private void velratro$change(class_2338 pos, class_2680 next,
                               int flags, CallbackInfo info) {
        // The old state is read with method_8320 at the same position and passed first, with the
        // incoming state's flag passed second.
        ItemHelper.blockChanged(pos, ((class_638) (Object) this).method_8320(pos).method_26215(),
                next.method_26215());
    }
}
