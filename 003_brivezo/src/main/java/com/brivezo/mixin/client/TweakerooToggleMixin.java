package com.brivezo.mixin.client;

import com.brivezo.client.integration.TweakerooBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes a Tweakeroo feature toggle read as off while Buildprint holds it back. Tweakeroo stays
 *  optional; the mixin does nothing when it is absent (remap = false throughout). */
@Pseudo
@Mixin(targets = "fi.dy.masa.tweakeroo.config.FeatureToggle", remap = false)
public class TweakerooToggleMixin {
    /**
     * require = 0 means a missing target method does not fail loading, which fits the optional
     * Tweakeroo target.
     */
    @Inject(method = "getBooleanValue", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private void buildprint$heldBack(CallbackInfoReturnable<Boolean> cir) {
        // FeatureToggle is an enum, so name() gives the constant's name; setReturnValue both
        // supplies false and cancels the real getter.
        if (TweakerooBridge
                .heldBack(((Enum<?>) (Object) this).name())) cir.setReturnValue(false);
    }
}
