package com.brivezo.mixin.client;

import com.brivezo.client.assist.BuildAssist;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets BuildAssist claim a use click before the rest of startUseItem runs; a claimed click is
 *  cancelled, any other click goes through unchanged. */
@Mixin(value = Minecraft.class, priority = 100)
public class UseGuardMixin {
    /**
     * Priority 100, below the default 1000, changes this injector's order relative to other mods'
     * injectors at the same head.
     */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void buildprint$easyPlaceFirst(CallbackInfo ci) {
        // Cancelling at HEAD skips all of startUseItem for a claimed click.
        if (BuildAssist.claimsUse((Minecraft) (Object) this)) ci.cancel();
    }
}
