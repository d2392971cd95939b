/*
 * Runs two HEAD hooks on class_408's method_44056. One rewrites the outgoing text with
 * RuCommands.convert. The other lets GroupChat claim the message and cancels vanilla's handling
 * when it does.
 */
package com.velratro.mixin;

import com.velratro.module.GroupChat;
import com.velratro.module.RuCommands;

import net.minecraft.class_310;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ChatMixins {
    @Mixin(class_408.class)
    public abstract static class Send {
        /** Passes the chat text through RuCommands before vanilla sends it. */
        @ModifyVariable(method = "method_44056", at = @At("HEAD"), argsOnly = true)
        private String velratro$ru(String message) {
            return RuCommands.convert(message);
        }

        /** Skips vanilla sending when GroupChat takes the message. */
        @Inject(method = "method_44056", at = @At("HEAD"), cancellable = true)
        private void velratro$groupChat(String message, boolean addToHistory, CallbackInfo info) {
            if (!GroupChat.intercept(message)) return;
            // Only when addToHistory is true is the claimed message passed to method_1803, before
            // cancelling skips the rest of method_44056.
            if (addToHistory) class_310.method_1551().field_1705.method_1743().method_1803(message);
            info.cancel();
        }
    }
}
