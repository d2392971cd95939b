// Stand-in for the game's respawn packet: where the replaced local player spawns and what it keeps.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo, byte dataToKeep) implements Packet<Object> {
    @Override
    public void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) { listener.handleRespawn(this); }
}
