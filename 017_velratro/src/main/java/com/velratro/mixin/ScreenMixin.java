/*
 * When MenuState.useCustom() is true, each class_437's method_57728 is replaced by Backdrop.draw
 * at full opacity 1f; otherwise the original runs.
 */
package com.velratro.mixin;

import com.velratro.menu.Backdrop;
import com.velratro.menu.MenuState;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class ScreenMixin {

    @Shadow public int field_22789;
    @Shadow public int field_22790;

    @Inject(method = "method_57728", at = @At("HEAD"), cancellable = true)
    private void velratro$black(class_332 graphics, float delta, CallbackInfo ci) {
        if (!MenuState.useCustom()) return;
        Backdrop.draw(graphics, 1f);
        // Without the cancel, the original body would still run after Backdrop.draw.
        ci.cancel();
    }
}
