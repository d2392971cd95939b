package net.caffeinemc.mods.sodium.mixin.smoothgl;

import com.mojang.blaze3d.systems.RenderSystem;

import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.AsyncCameraLatch;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 🦊 Async Camera Latch — Render-start capture hook.
 *
 * Captures copies of the current projection and model-view matrices,
 * along with the camera rotation, position and render distance, so the
 * late-frame reprojector can compute correction matrices.
 *
 * Hooks {@code GameRenderer.renderLevel} where it hands the frame to the level renderer.
 */
@Mixin(class_757.class)
public abstract class AsyncCameraLatchMixin {

    /**
     * Just before the level renderer's pass (method_22710), method_3188 has updated the camera and
     * set this frame's projection, so the state read below is the one the world is drawn with.
     */
    @Inject(method = "method_3188(Lnet/minecraft/class_9779;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9779;Lnet/minecraft/class_4184;Lorg/joml/Matrix4f;)V"))
    private void smoothgl$captureRenderStart(
            class_9779 tickCounter,
            CallbackInfo ci
    ) {
        class_310 mc = class_310.method_1551();
        // If either field is null, nothing is captured for this call.
        if (mc.field_1724 == null || mc.field_1773 == null) return;

        class_4184 camera = mc.field_1773.method_19418();

        // Copy what GameRenderer is actually about to render
        Matrix4f projCopy    = new Matrix4f(RenderSystem.getProjectionMatrix());
        // The copy constructor detaches the captured matrices from RenderSystem's, so later
        // changes during rendering don't alter them.
        Matrix4f viewCopy    = new Matrix4f(RenderSystem.getModelViewMatrix());

        AsyncCameraLatch.getInstance().captureRenderStart(
                projCopy,
                viewCopy,
                camera.method_19330(),
                camera.method_19329(),
                camera.method_19326().field_1352,  // camera X
                camera.method_19326().field_1351,  // camera Y
                camera.method_19326().field_1350,  // camera Z
                mc.field_1690.method_41808().method_41753()
        );
    }
}
