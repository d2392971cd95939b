package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.PerformanceHUD;
import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.SmoothGLV65GUI;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SmoothGL v6.5 — Input Handler Mixin.
 *
 * Captures key presses to:
 * - Open/close the settings GUI on key code 119
 * - Toggle the performance HUD on key code 118
 */
@Mixin(class_309.class)
public class KeyboardHandlerMixin {

    /**
     * Both keys act only on action 1 (press); releases and repeats pass through to the vanilla
     * handler.
     */
    @Inject(method = "onKey", at = @At("HEAD"), cancellable = true)
    private void smoothgl$onF8Key(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        if (key == 119 && action == 1) {
            class_310 mc = class_310.method_1551();
            // The GUI opens only when no screen is shown and closes only if it is the current
            // screen; any other screen is left alone.
            if (mc.field_1755 == null) {
                mc.method_1507(SmoothGLV65GUI.getInstance());
                SmoothGLV65GUI.setOpen(true);
            } else if (mc.field_1755 instanceof SmoothGLV65GUI) {
                mc.field_1755.method_25419();
                SmoothGLV65GUI.setOpen(false);
            }
            // Cancelled even when no screen changed, so key 119 never reaches vanilla handling.
            ci.cancel();
        } else if (key == 118 && action == 1) {
            PerformanceHUD.getInstance().toggle();
            ci.cancel();
        }
    }
}
