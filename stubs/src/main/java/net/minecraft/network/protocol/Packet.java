// Stand-in for the game's network packet; in the single-player stand-in a packet sent to the local player is applied to the client.
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** What the client does on receiving it. */
    default void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) {}
}
