/*
 * Routes chat input and incoming chat through GameHelpers. Commands drops submitted input that
 * SafeCommands.allow rejects. Time replaces each incoming message with the result of
 * ChatTime.stamp before the game handles it.
 */
package com.velratro.mixin;

import com.velratro.module.GameHelpers;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The safe-commands guard and the chat time stamp behind {@link GameHelpers}. */
public final class GameHelperMixins {
    /** Drops input that the safe-commands guard rejects. */
    @Mixin(class_408.class)
    public abstract static class Commands {
        /**
         * Cancelling at HEAD stops method_44056 entirely, so rejected input gets none of the
         * method's own handling.
         */
        @Inject(method = "method_44056", at = @At("HEAD"), cancellable = true)
        private void velratro$safe(String input, boolean clear, CallbackInfo info) {
            if (!GameHelpers.SafeCommands.allow(input)) info.cancel();
        }
    }

    /** Stamps incoming chat messages. */
    @Mixin(class_338.class)
    public abstract static class Time {
        /**
         * argsOnly targets the message parameter; the returned component replaces it from HEAD
         * onwards.
         */
        @ModifyVariable(method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("HEAD"), argsOnly = true)
        private class_2561 velratro$time(class_2561 message) {
            return GameHelpers.ChatTime.stamp(message);
        }
    }
}
