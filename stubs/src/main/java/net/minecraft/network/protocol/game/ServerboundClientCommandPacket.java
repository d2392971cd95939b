// Stand-in for the game's client command packet: the client asks the server to respawn its dead player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundClientCommandPacket(Action action) implements Packet<Object> {
    public enum Action { PERFORM_RESPAWN }

    @Override
    public void applyToServer(ServerGamePacketListenerImpl listener) { listener.handleClientCommand(this); }
}
