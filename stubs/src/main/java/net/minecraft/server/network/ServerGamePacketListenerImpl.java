// Stand-in for the server side of a player's connection: keeps what was sent and, for the local player, applies it to the client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Every packet sent on this connection, oldest first. */
    public final List<Packet<?>> sent = new ArrayList<>();
    /** The client end, where the player is the local one; null for others. */
    public net.minecraft.client.multiplayer.ClientPacketListener client;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) {
        sent.add(packet);
        if (client != null) packet.applyToClient(client);
    }
}
