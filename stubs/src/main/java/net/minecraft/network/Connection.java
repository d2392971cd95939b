// Stand-in for the game's network connection: in the single-player stand-in each end holds one, and a packet sent to
// an end is received by its connection, which hands it to that end's listener through genericsFtw (mods hook it).
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    /** The end this connection receives for: the client's or the server's listener. */
    private final PacketListener packetListener;

    public Connection() { this(null); }

    public Connection(PacketListener listener) { this.packetListener = listener; }

    /** Why the connection ended; null while it is open (tests may set it). */
    public DisconnectionDetails disconnectionDetails;

    public DisconnectionDetails getDisconnectionDetails() { return disconnectionDetails; }

    public PacketListener getPacketListener() { return packetListener; }

    /** A packet arrived from the other end. */
    public void receive(Packet<?> packet) {
        if (packetListener != null) genericsFtw(packet, packetListener);
    }

    /** Hands the packet to the listener's handler for it. */
    private static void genericsFtw(Packet<?> packet, PacketListener listener) {
        if (listener instanceof net.minecraft.client.multiplayer.ClientPacketListener client) packet.applyToClient(client);
        else if (listener instanceof net.minecraft.server.network.ServerGamePacketListenerImpl server) packet.applyToServer(server);
    }
}
