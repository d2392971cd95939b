// Stand-in for the game's use-item packet: the hand, the prediction sequence and the look angles.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, int sequence, float yRot, float xRot) implements Packet<Object> {
    @Override
    public void applyToServer(net.minecraft.server.network.ServerGamePacketListenerImpl listener) { listener.handleUseItem(this); }
}
