// Stand-in for the game's use-on-entity packet: the entity's id and the hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundInteractPacket(int entityId, InteractionHand hand) implements Packet<Object> {
    @Override
    public void applyToServer(net.minecraft.server.network.ServerGamePacketListenerImpl listener) { listener.handleInteract(this); }
}
