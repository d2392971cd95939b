// Stand-in for the game's command tree packet: the server's commands as the player may use them, sent at join.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.RootCommandNode;
import net.minecraft.network.protocol.Packet;

public record ClientboundCommandsPacket(RootCommandNode<?> root) implements Packet<Object> {
    @Override
    public void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) { listener.handleCommands(this); }
}
