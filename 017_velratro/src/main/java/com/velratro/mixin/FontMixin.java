/*
 * Replaces the font argument of method_72732 at HEAD with CRISP under four conditions: CustomHud
 * exists, it is active, its font option is index 1, and the passed value equals field_61972. Any
 * other font or setting passes through unchanged.
 */
package com.velratro.mixin;

import com.velratro.module.CustomHud;

import net.minecraft.class_11719;
import net.minecraft.class_2960;
import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Swaps the default font for the crisp one when the custom HUD selects it. */
@Mixin(class_327.class)
public abstract class FontMixin {
    /**
     * Built once from the "velratro:crisp" id and reused on every call.
     */
    private static final class_11719 CRISP =
        new class_11719.class_11721(class_2960.method_60655("velratro", "crisp"));

    @ModifyVariable(method = "method_72732", at = @At("HEAD"), argsOnly = true)
    private class_11719 velratro$font(class_11719 font) {
        CustomHud hud = CustomHud.INSTANCE;
        return hud != null && hud.isActive() && hud.font.index == 1
                && class_11719.field_61972.equals(font) ? CRISP : font;
    }
}
