// Stand-in for the packet that sends a whole chunk with its light to a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final int x, z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
    }

    public int getX() { return x; }

    public int getZ() { return z; }
}
