// Stand-in for the game's bundle item selection packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSelectBundleItemPacket(int slotId, int selectedItemIndex) implements Packet<Object> {
}
