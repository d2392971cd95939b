/*
 * Scales the two doubles that class_312.method_1606 passes to class_746.method_5872 by Zoom's
 * mouseScale. It also lets HudRenderer, then Zoom, consume the vertical wheel value in
 * method_1598, and cancels the original once either reports it handled the value.
 */
package com.velratro.mixin;

import com.velratro.module.HudRenderer;
import com.velratro.module.Zoom;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MouseHandlerMixin {

    /**
     * Index 0 is the first double; index 1, below, is the second. With mouseScale 0.25 an input of
     * 8.0 becomes 2.0. A null Zoom.INSTANCE leaves the value unchanged.
     */
    @ModifyArg(method = "method_1606",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5872(DD)V"),
            index = 0)
    private double velratro$zoomMouseX(double value) {
        Zoom zoom = Zoom.INSTANCE;
        return zoom == null ? value : value * zoom.mouseScale();
    }

    @ModifyArg(method = "method_1606",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5872(DD)V"),
            index = 1)
    private double velratro$zoomMouseY(double value) {
        Zoom zoom = Zoom.INSTANCE;
        return zoom == null ? value : value * zoom.mouseScale();
    }

    /**
     * The horizontal value is never inspected.
     */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void velratro$zoomScroll(long windowPointer, double horizontal, double vertical, CallbackInfo ci) {
        // The HUD gets the wheel before zoom does.
        if (HudRenderer.scroll(vertical)) {
            ci.cancel();
            return;
        }
        Zoom zoom = Zoom.INSTANCE;
        // If handleScroll returns false, or INSTANCE is null, the original method_1598 runs as
        // usual.
        if (zoom != null && zoom.handleScroll(vertical)) ci.cancel();
    }
}
