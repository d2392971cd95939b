// Stand-in for the game's network packet: the connection that receives it hands it to its listener's handler
// (Connection.genericsFtw); a packet the stand-ins send applies itself to the client or the server end.
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** What the client does on receiving it: a clientbound packet calls its handler on the listener. */
    default void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) {}

    /** What the integrated server does on receiving it from the local player's client. */
    default void applyToServer(net.minecraft.server.network.ServerGamePacketListenerImpl listener) {}
}
