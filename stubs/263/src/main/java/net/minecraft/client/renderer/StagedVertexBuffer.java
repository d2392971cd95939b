// Stand-in for the game's 26.3 class net.minecraft.client.renderer.StagedVertexBuffer: only its draw description, which prepared render types draw from.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

public final class StagedVertexBuffer {
    private StagedVertexBuffer() {}

    /** An indexed draw: vertex and index buffers, index width, base vertex, first index, index count and primitive kind. */
    public record ExecuteInfo(GpuBuffer vertices, GpuBuffer indices, IndexType indexType, int baseVertex, int firstIndex,
            int indexCount, PrimitiveTopology topology) {}
}
