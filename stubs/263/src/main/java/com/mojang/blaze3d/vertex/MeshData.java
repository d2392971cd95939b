// Stand-in for blaze3d's built mesh: its vertex bytes and how they are drawn.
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
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, com.mojang.renderpearl.api.pipeline.PrimitiveTopology primitiveTopology) {
        /** 26.1's name for the topology. */
        public VertexFormat.Mode mode() { return VertexFormat.Mode.valueOf(primitiveTopology.name()); }
    }
}
