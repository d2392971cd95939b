/*
 * Hooks the renderer at several points, each handing off to one module. After method_3188
 * finishes, ImpactCamera and then LivePreview get the tracker and renderer to capture from. The
 * aspect argument of the perspective call goes through Stretch, and the returned field of view
 * goes through Zoom. The hurt and bob methods are skipped entirely when CleanView asks. The
 * Stretch and Zoom hooks leave values unchanged while their INSTANCE is null.
 */
package com.velratro.mixin;

import com.velratro.gui.LivePreview;
import com.velratro.module.CleanView;
import com.velratro.module.ImpactCamera;
import com.velratro.module.Stretch;
import com.velratro.module.Zoom;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The camera effects: impact camera and live preview capture after the frame,
 *  stretch and zoom on the projection, and the hurt-tilt and bobbing toggles. */
@Mixin(class_757.class)
public abstract class GameRendererMixin {
    @Inject(method = "method_3188", at = @At("TAIL"))
    private void velratro$impactCamera(class_9779 tracker, CallbackInfo info) {
        // Casting through Object is how a mixin refers to this as the target type. ImpactCamera
        // always captures before LivePreview.
        ImpactCamera.capture(tracker, (class_757) (Object) this);
        LivePreview.capture(tracker, (class_757) (Object) this);
    }

    /** Lets {@link Stretch} change the aspect ratio of the projection. */
    @ModifyArg(method = "method_22973",
        at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4f;perspective(FFFF)Lorg/joml/Matrix4f;"),
        index = 1)
    private float velratro$aspect(float aspect) {
        // index = 1 selects the second perspective() argument, the aspect ratio, leaving the field
        // of view and clip planes as they were.
        Stretch stretch = Stretch.INSTANCE;
        return stretch == null ? aspect : stretch.aspect(aspect);
    }

    /**
     * RETURN with cancellable lets setReturnValue replace the computed value with the result of
     * zoom.apply.
     */
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void velratro$fov(class_4184 camera, float partialTick, boolean applyBobbing,
                            CallbackInfoReturnable<Float> out) {
        Zoom zoom = Zoom.INSTANCE;
        if (zoom != null)
            out.setReturnValue(zoom.apply(out.getReturnValue()));
    }

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void velratro$noHurt(class_4587 pose, float partialTick, CallbackInfo info) {
        if (CleanView.noHurt()) info.cancel();
    }

    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void velratro$noBob(class_4587 pose, float partialTick, CallbackInfo info) {
        if (CleanView.noBob()) info.cancel();
    }
}
