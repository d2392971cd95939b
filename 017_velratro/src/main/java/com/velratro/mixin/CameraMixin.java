/*
 * Rewrites the camera's inputs at the start of two class_4184 methods: method_19321's two boolean
 * flags and its 4.0 distance constant, and method_19325's yaw and pitch arguments. While
 * LivePreview is capturing, it takes priority for angles and distance. Otherwise FreeLook's stored
 * yaw, pitch and distance apply while it is active, and vanilla's values pass through when neither
 * is.
 */
package com.velratro.mixin;

import com.velratro.gui.LivePreview;
import com.velratro.module.FreeLook;

import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Points the camera for FreeLook and the live preview. */
@Mixin(class_4184.class)
public abstract class CameraMixin {
    @ModifyVariable(method = "method_19321",
            at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private boolean velratro$detached(boolean detached) {
        // FreeLook forces the first flag on; when FreeLook is off, vanilla's value is kept.
        return FreeLook.active() || detached;
    }

    @ModifyVariable(method = "method_19321",
            at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private boolean velratro$mirror(boolean third) {
        return FreeLook.active() ? false : third;
    }

    @ModifyVariable(method = "method_19325",
            at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private float velratro$yaw(float yaw) {
        class_310 client = class_310.method_1551();
        if (LivePreview.capturing() && client.field_1724 != null) {
            // Preview yaw follows the player's field_6283 plus LivePreview.turn; for example, 90 +
            // 30 gives 120.
            return client.field_1724.field_6283 + LivePreview.turn;
        }
        return FreeLook.active() ? FreeLook.INSTANCE.yaw : yaw;
    }

    @ModifyVariable(method = "method_19325",
            at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float velratro$pitch(float pitch) {
        return LivePreview.capturing() ? LivePreview.pitch()
                : (FreeLook.active() ? FreeLook.INSTANCE.pitch : pitch);
    }

    @ModifyConstant(method = "method_19321", constant = @Constant(floatValue = 4.0F))
    private float velratro$distance(float current) {
        if (LivePreview.capturing()) return 3.0F;
        return FreeLook.active() ? (float) FreeLook.INSTANCE.distance.value : current;
    }
}
