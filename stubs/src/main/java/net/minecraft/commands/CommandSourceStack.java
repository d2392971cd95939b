// Stand-in for the game's command source: what a command reports reaches the player's chat as system messages.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;

public class CommandSourceStack implements SharedSuggestionProvider {
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED));
    }

    /** To the server's player (its client's chat listener), or printed where none has joined. */
    public void sendSystemMessage(Component message) {
        if (net.minecraft.client.main.MojangGame.serverPlayer != null) net.minecraft.client.main.MojangGame.serverPlayer.sendSystemMessage(message);
        else Host.chat(message.getString());
    }
}
