package com.velratro.mixin;

import com.velratro.module.HitboxCustomizer;

import net.minecraft.class_11631;
import net.minecraft.class_11633;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Force-shows the vanilla entity-hitbox debug entry while {@link HitboxCustomizer} asks for it.
 * It is never forced off; otherwise vanilla decides.
 */
@Mixin(class_11633.class)
public abstract class DebugScreenEntryListMixin {

    @Inject(method = "method_72772", at = @At("HEAD"), cancellable = true)
    private void velratro$forceHitboxes(class_2960 entry, CallbackInfoReturnable<Boolean> info) {
        // Other entries, and the unforced state, fall through to vanilla. At HEAD, a forced true
        // skips vanilla's lookup entirely.
        if (HitboxCustomizer.forced() && class_11631.field_61581.equals(entry)) {
            info.setReturnValue(true);
        }
    }
}
