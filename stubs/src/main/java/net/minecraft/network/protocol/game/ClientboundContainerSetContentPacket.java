// Stand-in for the game's packet with every slot of an open menu, sent when the server opens it.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) implements Packet<Object> {
    @Override
    public void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) { listener.handleContainerContent(this); }
}
