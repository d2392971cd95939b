package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.PerceptualLayer;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 🩸 SmoothGL — Emergency Kill-Switch (F8)
 *
 * Polls the GLFW window handle for a raw F8 key press and toggles
 * {@link PerceptualLayer#reprojectionEnabled} on the leading edge.
 *
 * This mixin hooks {@code Minecraft.runTick}.
 */
@Mixin(class_310.class)
public abstract class KillSwitchMixin {

    private boolean smoothgl$wasF8Pressed = false;

    @Inject(method = "method_1523(Z)V", at = @At("HEAD"))
    private void smoothgl$pollKillSwitch(boolean tick, CallbackInfo ci) {
        class_310 mc = (class_310) (Object) this;
        if (mc.method_22683() == null) return;
        // Key state is sampled once per method_1523 call, so a press and release between two calls
        // may go unseen.
        long handle = mc.method_22683().method_4490();

        // ── F8: Toggle reprojection ────────────────────────────────────
        boolean f8 = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_F8) == GLFW.GLFW_PRESS;
        // Toggles only on the released-to-pressed edge. Holding F8 across ticks keeps wasF8Pressed
        // true, so it doesn't toggle again.
        if (f8 && !smoothgl$wasF8Pressed) {
            PerceptualLayer.reprojectionEnabled = !PerceptualLayer.reprojectionEnabled;
            System.out.println(
                    "[SmoothGL] reprojection = "
                    + PerceptualLayer.reprojectionEnabled
            );
        }
        smoothgl$wasF8Pressed = f8;
    }
}
