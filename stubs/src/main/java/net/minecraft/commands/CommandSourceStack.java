// Stand-in for the game's command source: what a command reports goes to the chat the host prints.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;

public class CommandSourceStack implements SharedSuggestionProvider {
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Host.chat(message.get().getString());
    }

    public void sendFailure(Component message) {
        Host.chat("[error] " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        Host.chat(message.getString());
    }
}
