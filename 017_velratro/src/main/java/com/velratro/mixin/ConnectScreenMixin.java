/*
 * Hooks class_412 in three places. A static HEAD hook on method_36877 hands the address and server
 * info to LastServer.remember. A redirect swallows the centred-text call inside method_25394. A
 * TAIL hook on method_25394 draws ConnectView with the screen size, the shadowed status text and
 * the mouse position. The redirect and the panel both check MenuState.useCustom(): with it true
 * only the panel shows, and with it false only vanilla's text shows.
 */
package com.velratro.mixin;

import com.velratro.menu.ConnectView;
import com.velratro.menu.LastServer;
import com.velratro.menu.MenuState;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces vanilla's connect screen status text while the velratro menu is active:
 * the centered text call is suppressed and the custom panel is drawn on top.
 */
@Mixin(class_412.class)
public abstract class ConnectScreenMixin {

    /**
     * Shadow of the screen's field_2413 text, read each frame and passed to ConnectView.draw.
     */
    @Shadow
    private class_2561 field_2413;

    @Inject(method = "method_36877", at = @At("HEAD"))
    private static void velratro$remember(class_437 parent, class_310 client, class_639 address,
                                         class_642 info, boolean quick, class_9112 transfer,
                                         CallbackInfo ci) {
        LastServer.remember(address, info);
    }

    @Redirect(method = "method_25394", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_27534(Lnet/minecraft/class_327;"
                    + "Lnet/minecraft/class_2561;III)V"))
    private void velratro$noText(class_332 graphics, class_327 font, class_2561 text,
                               int centerX, int y, int color) {
        if (!MenuState.useCustom()) graphics.method_27534(font, text, centerX, y, color);
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void velratro$panel(class_332 graphics, int mouseX, int mouseY,
                               float partialTick, CallbackInfo ci) {
        if (!MenuState.useCustom()) return;
        // The double cast reaches class_437's field_22789 and field_22790 from inside the mixin.
        class_437 screen = (class_437) (Object) this;
        ConnectView.draw(graphics, screen.field_22789, screen.field_22790,
                field_2413, mouseX, mouseY);
    }
}
