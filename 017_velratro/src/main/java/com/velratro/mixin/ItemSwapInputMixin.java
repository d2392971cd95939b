package com.velratro.mixin;

import com.velratro.module.ItemSwap;

import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public abstract class ItemSwapInputMixin extends class_744 {

    /**
     * После ванильного чтения клавиш обнуляем ввод, пока смена предмета
     * требует остановки движения.
     */
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void velratro$pauseSwapMovement(CallbackInfo ci) {
        // TAIL runs after vanilla has read the keys, so these values win for this tick. Both
        // fields are replaced together so they stay consistent.
        if (!ItemSwap.pausingMovement()) return;
        field_54155 = class_10185.field_54098; // пустой ввод
        field_55868 = class_241.field_1340;    // normalized movement = zero
    }
}
