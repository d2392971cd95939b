// Stand-in for the game's login packet: the player's entity id and where it spawns.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId, boolean hardcore, CommonPlayerSpawnInfo commonPlayerSpawnInfo) implements Packet<Object> {
    @Override
    public void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) { listener.handleLogin(this); }
}
