/*
 * Hooks the frame render method just before it calls the level renderer and hands AsyncCameraLatch
 * a snapshot of that moment: the current projection and model-view matrices plus camera values and
 * position. Two static matrices are reused as capture buffers, so each call overwrites them
 * instead of allocating new ones.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import com.mojang.blaze3d.systems.RenderSystem;

import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.AsyncCameraLatch;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * AsyncCameraLatch Capture Mixin.
 *
 * Captures the matrices and camera state as the level renderer's pass starts.
 */
@Mixin(class_757.class)
public abstract class AsyncCameraLatchMixin {

    /**
     * Static, so shared by every instance; set() below overwrites the contents on each capture.
     */
    @Unique private static final Matrix4f sodium$cachedProj = new Matrix4f();
    @Unique private static final Matrix4f sodium$cachedView = new Matrix4f();

    /**
     * Runs just before the render method calls the level renderer (method_22710), after it has
     * updated the camera and set this frame's projection.
     */
    @Inject(method = "method_3188(Lnet/minecraft/class_9779;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9779;Lnet/minecraft/class_4184;Lorg/joml/Matrix4f;)V"))
    private void smoothgl$captureRenderStart(class_9779 tickCounter, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Capture is skipped while either field is null; field_1773 supplies the camera below.
        if (mc.field_1724 == null || mc.field_1773 == null) return;

        class_4184 camera = mc.field_1773.method_19418();

        // set copies the matrices RenderSystem holds at this point, so the latch sees this frame's
        // projection and view as they are when the level renderer is called.
        Matrix4f proj = sodium$cachedProj.set(RenderSystem.getProjectionMatrix());
        Matrix4f view = sodium$cachedView.set(RenderSystem.getModelViewMatrix());

        // Passes the camera's method_19330 and method_19329 values, the three components of the
        // vector from method_19326, and the value read through field_1690.
        AsyncCameraLatch.getInstance().captureRenderStart(
                proj, view,
                camera.method_19330(),
                camera.method_19329(),
                camera.method_19326().field_1352,
                camera.method_19326().field_1351,
                camera.method_19326().field_1350,
                mc.field_1690.method_41808().method_41753()
        );
    }
}
