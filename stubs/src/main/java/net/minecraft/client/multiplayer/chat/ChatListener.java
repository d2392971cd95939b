// Stand-in for the game's chat listener: a system line from the server is offered to the chat event (NeoForge's), then
// shown in the chat box (printed) or above the hotbar.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) { this.minecraft = minecraft; }

    public void handleSystemMessage(Component message, boolean overlay) {
        var event = new net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System(message, overlay);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            System.out.println("[host] chat hidden by a mod: " + message.getString());
            return;
        }
        if (overlay) {
            net.minecraft.client.main.Host.chat("[action bar] " + event.getMessage().getString());
        } else {
            minecraft.gui.getChat().addMessage(event.getMessage());
            net.minecraft.client.main.Host.chat(event.getMessage().getString());
        }
    }
}
