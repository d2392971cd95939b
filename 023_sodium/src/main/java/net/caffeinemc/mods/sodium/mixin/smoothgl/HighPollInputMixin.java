package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.CameraState;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.PerceptualLayer;
import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWCursorPosCallbackI;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 🦊 Async Camera Latch — Polling-rate conditioner.
 *
 * <p>This mixin:</p>
 * <ol>
 *   <li>Installs a GLFW cursor-position callback that captures raw pixel
 *       deltas on every cursor event and accumulates them in the
 *       {@link CameraState}, forwarding to the previously installed
 *       callback.</li>
 *   <li>At the top of {@code Minecraft.runTick}, snapshots the player's
 *       position and yaw/pitch via {@code CameraState.updateBaseline}.</li>
 * </ol>
 */
@Mixin(class_310.class)
public abstract class HighPollInputMixin {

    private GLFWCursorPosCallbackI smoothgl$previousCallback;

    /** Set once the cursor callback is installed, so it is installed only once. */
    private boolean smoothgl$registered;

    /**
     * NaN means there is no cursor sample yet. The first event only records the position, so no
     * delta is measured from an arbitrary origin.
     */
    private double smoothgl$lastX = Double.NaN;

    private double smoothgl$lastY = Double.NaN;

    /**
     * If the window or its handle is missing here, registration is left to the per-tick hook
     * below.
     */
    @Inject(method = "<init>(Lnet/minecraft/class_542;)V", at = @At("RETURN"))
    private void smoothgl$installCallbacks(CallbackInfo ci) {
        class_310 client = (class_310) (Object) this;
        class_1041 window    = client.method_22683();
        if (window == null || window.method_4490() == 0L) {
            return;
        }
        smoothgl$registerCursorCallback(window.method_4490());
    }

    @Inject(method = "method_1523(Z)V", at = @At("HEAD"))
    private void smoothgl$ensureCallbacksAndBaseline(boolean renderLevel, CallbackInfo ci) {
        class_310 client = (class_310) (Object) this;
        class_1041 window    = client.method_22683();
        if (window == null || window.method_4490() == 0L) {
            return;
        }

        // Register if the constructor hook could not.
        if (!smoothgl$registered) {
            smoothgl$registerCursorCallback(window.method_4490());
        }

        // Snapshot the player baseline every frame.
        if (client.field_1724 != null) {
            // Runs on every method_1523 call while field_1724 is set, before the method's body.
            CameraState cs = PerceptualLayer.cameraState();
            cs.updateBaseline(
                    client.field_1724.method_23317(),
                    client.field_1724.method_23318(),
                    client.field_1724.method_23321(),
                    client.field_1724.method_36454(),
                    client.field_1724.method_36455()
            );
        }
    }

    private void smoothgl$registerCursorCallback(long windowHandle) {
        // GLFW invokes this during event polling with positions in screen coordinates. Each delta
        // is relative to the previous event.
        smoothgl$registered = true;
        GLFWCursorPosCallback previous = GLFW.glfwSetCursorPosCallback(windowHandle, (window, xpos, ypos) -> {
            if (!Double.isNaN(smoothgl$lastX)) {
                double dx = xpos - smoothgl$lastX;
                double dy = ypos - smoothgl$lastY;
                PerceptualLayer.cameraState().accumulateMouseDelta(dx, dy);
            }
            // Updated on every event, including the first, so each delta spans exactly one event.
            smoothgl$lastX = xpos;
            smoothgl$lastY = ypos;

            // Forward to whatever callback existed before us so we don't
            // break input handling that relies on it.
            if (smoothgl$previousCallback != null) {
                smoothgl$previousCallback.invoke(window, xpos, ypos);
            }
        });

        // glfwSetCursorPosCallback returns the callback it replaced, or null when none was set.
        // Only a non-null result is kept for forwarding.
        if (previous != null) {
            smoothgl$previousCallback = previous;
        }

        // Enable raw mouse motion where the platform supports it.
        if (GLFW.glfwRawMouseMotionSupported()) {
            GLFW.glfwSetInputMode(
                    windowHandle,
                    GLFW.GLFW_RAW_MOUSE_MOTION,
                    GLFW.GLFW_TRUE
            );
        }
    }
}
