package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.EchoedText;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the sign edit screen's constructors with {@link EchoedText#begin()} and {@link EchoedText#end()},
 * so sign lines read while the screen is built are copied by {@link SignTextMixin}. Both injections are
 * marked {@code require = 0}, so a missing target can't crash the game.
 */
@Mixin(AbstractSignEditScreen.class)
abstract class SignEditScreenMixin {
    /**
     * "<init>*" matches every constructor. CTOR_HEAD opens the bracket before the body reads any
     * sign lines.
     */
    @Inject(method = "<init>*", at = @At("CTOR_HEAD"), require = 0)
    private void telrario_hooks$open(CallbackInfo ci) {
        EchoedText.begin();
    }

    /**
     * Closes the bracket at each constructor's return, pairing with begin() above.
     */
    @Inject(method = "<init>*", at = @At("RETURN"), require = 0)
    private void telrario_hooks$close(CallbackInfo ci) {
        EchoedText.end();
    }
}
