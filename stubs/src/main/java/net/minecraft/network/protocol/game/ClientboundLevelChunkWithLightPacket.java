// Stand-in for the packet that sends a whole chunk with its light to a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final int x, z;
    /** The server's chunk, whose blocks and block entities the client takes as they stand when it receives the packet. */
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
        this.chunk = chunk;
    }

    public LevelChunk chunk() { return chunk; }

    @Override
    public void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) { listener.handleLevelChunkWithLight(this); }

    public int getX() { return x; }

    public int getZ() { return z; }
}
