/*
 * After class_591.method_62110 has run with a class_10055, passes the state's field_53528 and six
 * model part fields to Emotes.pose. Because the hook sits at TAIL, whatever pose it applies sits
 * on top of the values the original set.
 */
package com.velratro.mixin;

import com.velratro.module.Emotes;

import net.minecraft.class_10055;
import net.minecraft.class_572;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public abstract class PlayerModelMixin {

    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V",
            at = @At("TAIL"))
    private void velratro$emote(class_10055 state, CallbackInfo ci) {
        class_572 model = (class_572) (Object) this;
        Emotes.pose(state.field_53528, model.field_3398, model.field_3391, model.field_3401,
                model.field_27433, model.field_3392, model.field_3397);
    }
}
