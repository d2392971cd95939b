// 26.3 form of the game class com.mojang.blaze3d.vertex.MeshData, a stand-in: its vertex bytes and how they are drawn.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertices;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertices; }

    public DrawState drawState() { return drawState; }

    @Override
    public void close() {}

    /** The vertex format, vertex and index counts and primitive kind of a mesh. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, com.mojang.renderpearl.api.pipeline.PrimitiveTopology primitiveTopology) {}
}
