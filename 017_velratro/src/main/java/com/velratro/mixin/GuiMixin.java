/*
 * Cancels method_1735 and method_1746 at HEAD whenever the matching CleanView check returns true,
 * so none of their body runs; otherwise both run as normal. Each handler reads its toggle on every
 * call, so a change takes effect on the next call.
 */
package com.velratro.mixin;

import com.velratro.module.CleanView;

import net.minecraft.class_1297;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** View modifiers: suppress the vignette and portal-swirl overlays when their
 *  {@link CleanView} toggles are on. */
@Mixin(class_329.class)
public abstract class GuiMixin {
    @Inject(method = "method_1735", at = @At("HEAD"), cancellable = true)
    private void velratro$noVignette(class_332 graphics, class_1297 entity, CallbackInfo info) {
        if (CleanView.noVignette()) info.cancel();
    }

    @Inject(method = "method_1746", at = @At("HEAD"), cancellable = true)
    private void velratro$noPortal(class_332 graphics, float amount, CallbackInfo info) {
        if (CleanView.noPortal()) info.cancel();
    }
}
