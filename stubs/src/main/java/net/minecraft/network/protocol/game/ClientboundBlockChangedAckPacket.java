// Stand-in for the game's block-changed acknowledgement: the server has handled the client's actions up to a sequence.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBlockChangedAckPacket(int sequence) implements Packet<Object> {
    @Override
    public void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) { listener.handleBlockChangedAck(this); }
}
