/*
 * Replaces the resource-loading overlay when MenuState.useCustom() is true. Three redirects blank
 * the background colour, the logo blit and the progress bar. A TAIL inject then draws StartupArt
 * with a fade factor. When useCustom() is false, every redirect forwards to vanilla and the inject
 * returns at once.
 */
package com.velratro.mixin;

import com.velratro.gui.Gfx;
import com.velratro.menu.MenuState;
import com.velratro.menu.StartupArt;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.function.IntSupplier;

import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Замена ванильного оверлея загрузки ресурсов кадром {@link StartupArt}:
 * фон становится чёрным, логотип и полоса прогресса не рисуются.
 */
@Mixin(class_425.class)
public abstract class LoadingOverlayMixin {

    /**
     * In custom mode the supplier is never evaluated, and opaque black is returned instead.
     */
    @Redirect(method = "method_25394",
            at = @At(value = "INVOKE", target = "Ljava/util/function/IntSupplier;getAsInt()I"))
    private int velratro$noRed(IntSupplier color) {
        return MenuState.useCustom() ? 0xFF000000 : color.getAsInt();
    }

    /**
     * These are shadowed so the TAIL draw can read the overlay's own float and fade-start time.
     */
    @Shadow private float field_17770;
    @Shadow private long field_17771;
    /**
     * The empty body is never run. Calls bind to the target class's own method.
     */
    @Shadow private void method_18103(class_332 g, int x, int y, int w, int h, float alpha) { }

    /**
     * Skips every method_25293 blit in the render method while custom mode is on.
     */
    @Redirect(method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25293("
                    + "Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIFFIIIIIII)V"))
    private void velratro$noLogo(class_332 g, RenderPipeline pipeline, class_2960 texture,
                               int x, int y, float u, float v, int w, int h, int rw, int rh,
                               int tw, int th, int color) {
        if (!MenuState.useCustom())
            g.method_25293(pipeline, texture, x, y, u, v, w, h, rw, rh, tw, th, color);
    }

    /**
     * The bar is drawn only outside custom mode, through the shadowed method on this instance.
     */
    @Redirect(method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_425;method_18103(Lnet/minecraft/class_332;IIIIF)V"))
    private void velratro$noBar(class_425 self, class_332 g, int x, int y, int w, int h, float a) {
        if (!MenuState.useCustom()) method_18103(g, x, y, w, h, a);
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void velratro$draw(class_332 g, int mx, int my, float dt, CallbackInfo ci) {
        if (!MenuState.useCustom()) return;

        // If field_17771 is -1 or below, fade stays 1. Otherwise it drops linearly over one second
        // from that time. For example, 250 ms elapsed gives 0.75, and 1000 ms or more gives 0,
        // which skips drawing.
        float fade = this.field_17771 > -1L
                ? 1f - Math.min(1f, (class_156.method_658() - this.field_17771) / 1000f)
                : 1f;
        if (fade <= 0f) return;

        // method_71048 is called on the graphics before the art is drawn. field_17770 is then
        // passed to StartupArt unchanged.
        g.method_71048();
        StartupArt.draw(g, this.field_17770, fade);
        // Кадр мог оставить альфу изменённой — возвращаем полную.
        Gfx.setAlpha(1f);
    }
}
