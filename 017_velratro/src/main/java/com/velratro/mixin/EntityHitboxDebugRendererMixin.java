/*
 * Cancels class_12155's method_75432 at its start whenever the HitboxCustomizer singleton exists
 * and reports itself active, so vanilla draws nothing for that entity; otherwise the method runs
 * unchanged.
 */
package com.velratro.mixin;

import com.velratro.module.HitboxCustomizer;

import net.minecraft.class_12155;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla's per-entity debug hitbox while {@link HitboxCustomizer} is active. */
@Mixin(class_12155.class)
public abstract class EntityHitboxDebugRendererMixin {

    private static final String STROKE =
        "Lnet/minecraft/gizmos/GizmoStyle;stroke(I)Lnet/minecraft/gizmos/GizmoStyle;";

    @Inject(method = "method_75432", at = @At("HEAD"), cancellable = true)
    private void velratro$head(class_1297 entity, float partialTick, boolean showVectors,
                             CallbackInfo info) {
        HitboxCustomizer hitboxes = HitboxCustomizer.INSTANCE;
        // INSTANCE is checked for null first, so while it is null the hook lets vanilla run.
        if (hitboxes != null && hitboxes.isActive()) {
            info.cancel();
        }
    }
}
