package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.AsyncCameraLatch;
import net.minecraft.class_1041;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 🦊 Perceptual Layer — Present hook.
 *
 * Runs the render-end capture and reprojection immediately before the
 * window presents the frame.
 */
@Mixin(class_1041.class)
public class FramePacerMixin {

    @Inject(
            method = "method_15998(Lnet/minecraft/class_10219;)V",
            at = @At("HEAD")
    )
    private void preUpdateDisplay(CallbackInfo ci) {
        // Runs at HEAD of method_15998 on every call, so capture and reprojection finish before
        // that method's own work.
        AsyncCameraLatch.getInstance().captureRenderEndAndReproject();
    }
}
