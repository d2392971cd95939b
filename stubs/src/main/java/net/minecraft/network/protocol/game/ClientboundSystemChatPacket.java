// Stand-in for the game's system chat packet: a line from the server, in chat or above the hotbar.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
    @Override
    public void applyToClient(ClientPacketListener listener) { listener.handleSystemChat(this); }
}
