/*
 * Intercepts keys at the start of class_309's onKey, before the game's own handling. An F8 press
 * opens the SmoothGLV5GUI screen when none is showing, or closes it when it is the current screen.
 * An F9 press toggles DebugOverlay visibility. Both presses are cancelled; releases, repeats and
 * all other keys pass through.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public class KeyboardHandlerMixin {
    @Inject(method = "onKey", at = @At("HEAD"), cancellable = true)
    private void smoothgl$onF8Key(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        // F8 toggles the settings screen
        if (key == GLFW.GLFW_KEY_F8 && action == 1) { // GLFW_PRESS = 1
            class_310 mc = class_310.method_1551();

            // field_1755 is the current screen; null means none is showing, so the GUI opens only
            // then and closes only when it is the one on top, leaving other screens alone.
            if (mc.field_1755 == null) {
                mc.method_1507(net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.SmoothGLV5GUI.getInstance());
                // setOpen mirrors each screen change made here into the GUI's own open flag.
                net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.SmoothGLV5GUI.setOpen(true);
            } else if (mc.field_1755 instanceof net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.SmoothGLV5GUI) {
                mc.field_1755.method_25419();
                net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.SmoothGLV5GUI.setOpen(false);
            }

            // Every F8 press is cancelled, even one made while another screen is up, where neither
            // branch acts.
            ci.cancel();
        }
        // F9 toggles debug overlay
        else if (key == GLFW.GLFW_KEY_F9 && action == 1) { // F9
            net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.DebugOverlay.getInstance().toggleVisibility();
            ci.cancel();
        }
    }
}
