/*
 * Wraps class_572.method_17087 to change a player's pose when the PlayerAnimations module is
 * active. The module must be active, the state must be a class_10055, and module.target must find
 * a player; otherwise the original runs alone. Otherwise two state fields are zeroed around the
 * original call and restored afterwards. When the "rabbit" condition held, the model's arms are
 * raised after the call.
 */
package com.velratro.mixin;

import com.velratro.module.PlayerAnimations;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_572.class)
public abstract class HumanoidModelMixin {

    @WrapMethod(method = "method_17087(Lnet/minecraft/class_10034;)V")
    private void velratro$playerAnimations(class_10034 state, Operation<Void> original) {
        PlayerAnimations module = PlayerAnimations.INSTANCE;
        // Each of these checks falls back to the untouched original.
        if (module == null || !module.isActive() || !(state instanceof class_10055 player)) {
            original.call(state);
            return;
        }
        class_1657 entity = module.target(player);
        if (entity == null) {
            original.call(state);
            return;
        }

        boolean idle = state.method_62613(class_4050.field_18076) || state.method_62613(class_4050.field_18081);
        boolean walking = state.field_53403 > 0 || state.field_53458 && !entity.method_24828();
        // Rabbit needs walk mode 1, an idle pose (either of the two class_4050 values), no
        // walking, field_53413 false, and field_53449 exactly 0.
        boolean rabbit = module.walk.index == 1 && idle && !walking && !state.field_53413 && state.field_53449 == 0f;
        float oldLimbAmplitude = state.field_53451;
        float oldAttackTime = state.field_63604;

        // The finally block puts both zeroed fields back even if the original throws. Later
        // readers of the same state therefore see the values it arrived with.
        try {
            if (rabbit) state.field_53451 = 0f;
            if (module.attack.index == 1) state.field_63604 = 0f;
            original.call(state);
            // This rechecks field_63604 after the call. With attack mode 1 it was zeroed above, so
            // only the other conditions decide.
            if (rabbit && state.field_63604 == 0f && !state.field_53414
                    && allowsRaisedArm(state.field_55304) && allowsRaisedArm(state.field_55306)) {
                class_572<?> model = (class_572<?>) (Object) this;
                PlayerAnimations.raiseArms(model.field_3401, model.field_27433);
            }
        } finally {
            state.field_53451 = oldLimbAmplitude;
            state.field_63604 = oldAttackTime;
        }
    }

    @Unique
    private static boolean allowsRaisedArm(class_572.class_573 pose) {
        return pose == class_572.class_573.field_3409 || pose == class_572.class_573.field_3410;
    }
}
