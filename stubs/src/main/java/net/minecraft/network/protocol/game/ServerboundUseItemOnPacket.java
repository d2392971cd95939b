// Stand-in for the game's use-on-block packet: the hand, the block hit and the prediction sequence.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<Object> {
    private final InteractionHand hand;
    private final BlockHitResult blockHit;
    private final int sequence;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult blockHit, int sequence) {
        this.hand = hand;
        this.blockHit = blockHit;
        this.sequence = sequence;
    }

    public InteractionHand getHand() { return hand; }

    public BlockHitResult getHitResult() { return blockHit; }

    public int getSequence() { return sequence; }

    @Override
    public void applyToServer(ServerGamePacketListenerImpl listener) { listener.handleUseItemOn(this); }
}
