package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.PerformanceHUD;
import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.SmoothGLV65GUI;
import net.caffeinemc.mods.sodium.client.smoothgl.util.SmoothGLRuntimeToggle;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.DebugOverlay;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SmoothGL v6.5 — Input Handler Mixin.
 *
 * Captures key presses to:
 * - Open/close the settings GUI on F8
 * - Toggle the performance HUD on F7
 * - Toggle the debug overlay on F9
 * - Open/close the runtime toggle menu on F10; while it is open, 1..0, - and = toggle
 */
@Mixin(class_309.class)
public class KeyboardHandlerMixin {

    /**
     * Both keys act only on action 1 (press); releases and repeats pass through to the vanilla
     * handler.
     */
    @Inject(method = "method_1466(JIIII)V", at = @At("HEAD"), cancellable = true)
    private void smoothgl$onF8Key(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        if (key == GLFW.GLFW_KEY_F8 && action == 1) {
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
            // Cancelled even when no screen changed, so F8 never reaches vanilla handling.
            ci.cancel();
        } else if (key == GLFW.GLFW_KEY_F7 && action == 1) {
            PerformanceHUD.getInstance().toggle();
            ci.cancel();
        } else if (key == GLFW.GLFW_KEY_F9 && action == 1) {
            DebugOverlay.getInstance().toggleVisibility();
            ci.cancel();
        } else if (action == 1 && (key == GLFW.GLFW_KEY_F10 || SmoothGLRuntimeToggle.getInstance().isMenuOpen())) {
            // The toggle menu takes set-1 scan codes: 2..10 for 1..9, 11 for 0, 12 for -, 13 for =, 68 for its menu key.
            int code = key == GLFW.GLFW_KEY_F10 ? 68 : key == GLFW.GLFW_KEY_0 ? 11 : key == GLFW.GLFW_KEY_MINUS ? 12
                : key == GLFW.GLFW_KEY_EQUAL ? 13 : key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 ? key - GLFW.GLFW_KEY_1 + 2 : -1;
            if (SmoothGLRuntimeToggle.getInstance().handleKeyPress(code)) ci.cancel();
        }
    }
}
