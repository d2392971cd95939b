// Stand-in for the game's set-carried-item packet: the hotbar slot the client's player selected.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<Object> {
    public int getSlot() { return slot; }

    @Override
    public void applyToServer(ServerGamePacketListenerImpl listener) { listener.handleSetCarriedItem(this); }
}
