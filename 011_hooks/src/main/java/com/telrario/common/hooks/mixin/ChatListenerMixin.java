/*
 * Rewrites the message argument at the head of two chat-handling methods by passing it through
 * GameEvents.chat with a source tag, so whatever that returns is what the method goes on to
 * handle. One mixin covers both target classes, and require = 0 lets an injection find no matching
 * method without failing.
 */
package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.hooks.GameEvents;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Offers incoming chat to the {@link ClientHooks.ChatFilter}s before it is shown: server lines, and the client's own. */
@Mixin(targets = {"net.minecraft.client.multiplayer.chat.ChatListener", "net.minecraft.client.gui.components.ChatComponent"})
abstract class ChatListenerMixin {
    @ModifyVariable(method = "handleSystemMessage", at = @At("HEAD"), argsOnly = true, require = 0)
    private Component telrario_hooks$serverLine(Component message) {
        return GameEvents.chat(message, ClientHooks.ChatSource.SERVER);
    }

    @ModifyVariable(method = "addClientSystemMessage", at = @At("HEAD"), argsOnly = true, require = 0)
    private Component telrario_hooks$clientLine(Component message) {
        return GameEvents.chat(message, ClientHooks.ChatSource.CLIENT);
    }
}
