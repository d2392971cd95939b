/*
 * Draws custom loading frames in place of two world-loading screens while MenuState.useCustom() is
 * true. Each nested mixin cancels the vanilla render at HEAD after drawing LoadingArt. Outside
 * custom mode, each returns early and vanilla renders normally.
 */
package com.velratro.mixin;

import com.velratro.menu.LoadingArt;
import com.velratro.menu.MenuState;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3928;
import net.minecraft.class_435;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The outer class only groups the two nested mixins. Each nested class targets its own screen
 * class.
 */
public final class LoadingScreensMixin {

    /**
     * Экраны загрузки мира заменяются кадром {@link LoadingArt}.
     */
    @Mixin(class_3928.class)
    public static abstract class Level {
        @Shadow private float field_61632;

        @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
        private void velratro$level(class_332 g, int mx, int my, float dt, CallbackInfo ci) {
            if (!MenuState.useCustom()) return;
            // Passes the fixed "Загрузка мира" title, the translated downloadingTerrain text, and
            // field_61632 when it is positive, or -1 otherwise. The final argument is 1f.
            LoadingArt.draw(g, "Загрузка мира", class_2561.method_43471("multiplayer.downloadingTerrain").getString(), field_61632 > 0f ? field_61632 : -1f, 1f);
            ci.cancel();
        }
    }

    @Mixin(class_435.class)
    public static abstract class Progress {
        @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
        private void velratro$progress(class_332 g, int mx, int my, float dt, CallbackInfo ci) {
            if (!MenuState.useCustom()) return;
            // This screen uses the title-only overload, so no subtitle or progress value is
            // passed.
            LoadingArt.draw(g, "Загрузка мира");
            ci.cancel();
        }
    }
}
