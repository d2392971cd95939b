package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.PerceptualLayer;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 🩸 SmoothGL — Emergency Kill-Switch (F6)
 *
 * Polls the GLFW window handle for a raw F6 key press and toggles
 * {@link PerceptualLayer#reprojectionEnabled} on the leading edge. F8 is the settings screen's key
 * (KeyboardHandlerMixin), so the two don't share a press.
 *
 * This mixin hooks {@code Minecraft.runTick}.
 */
@Mixin(class_310.class)
public abstract class KillSwitchMixin {

    private boolean smoothgl$wasF6Pressed = false;

    @Inject(method = "method_1523(Z)V", at = @At("HEAD"))
    private void smoothgl$pollKillSwitch(boolean tick, CallbackInfo ci) {
        class_310 mc = (class_310) (Object) this;
        if (mc.method_22683() == null) return;
        // Key state is sampled once per method_1523 call, so a press and release between two calls
        // may go unseen.
        long handle = mc.method_22683().method_4490();

        // ── F6: Toggle reprojection ────────────────────────────────────
        boolean f6 = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_F6) == GLFW.GLFW_PRESS;
        // Toggles only on the released-to-pressed edge. Holding F6 across ticks keeps wasF6Pressed
        // true, so it doesn't toggle again.
        if (f6 && !smoothgl$wasF6Pressed) {
            PerceptualLayer.reprojectionEnabled = !PerceptualLayer.reprojectionEnabled;
            System.out.println(
                    "[SmoothGL] reprojection = "
                    + PerceptualLayer.reprojectionEnabled
            );
        }
        smoothgl$wasF6Pressed = f6;
    }
}
