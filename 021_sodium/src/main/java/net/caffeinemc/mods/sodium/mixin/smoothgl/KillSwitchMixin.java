package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.PerceptualLayer;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Global Kill-Switch for SmoothGL Reprojection.
 *
 * Toggles PerceptualLayer.reprojectionEnabled on each press of key code 295 (F6; F8 is the settings screen's key).
 */
@Mixin(class_309.class)
public abstract class KillSwitchMixin {

    /**
     * Not cancellable: the key event still reaches vanilla and any other onKey hooks.
     */
    @Inject(method = "method_1466(JIIII)V", at = @At("HEAD"))
    private void smoothgl$onKeyKillSwitch(long window, int key, int scancode, int action, int mods, CallbackInfo ci) {
        // GLFW_KEY_F6 = 295, GLFW_PRESS = 1.
        if (key == 295) {
            // Only the press flips the flag, so one keystroke toggles exactly once.
            if (action == 1) {
                PerceptualLayer.reprojectionEnabled = !PerceptualLayer.reprojectionEnabled;
                System.out.println("[SmoothGL] reprojection = " + PerceptualLayer.reprojectionEnabled);
            }
        }
    }
}
