// Stand-in for the game's packet listener: which way the packets it handles travel.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface PacketListener {
    PacketFlow flow();
}
