package com.brivezo.mixin.client;

import com.brivezo.client.assist.BuildAssist;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets BuildAssist handle pick-block first. The vanilla pick is cancelled only when BuildAssist
 *  reports that it handled it, so picking real blocks is untouched otherwise. */
@Mixin(Minecraft.class)
public class PickBlockMixin {
    /**
     * HEAD runs before any of the vanilla pick logic, so a cancel skips the vanilla pick entirely.
     */
    @Inject(method = "pickBlockOrEntity", at = @At("HEAD"), cancellable = true)
    private void buildprint$pickGhost(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a Minecraft subtype at
        // compile time.
        if (BuildAssist.pickBlock((Minecraft) (Object) this)) {
            ci.cancel();
        }
    }
}
