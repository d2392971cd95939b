// 26.3 form of the game class com.mojang.blaze3d.vertex.BufferBuilder, a stand-in: writes position, colour, uv, overlay, light and normal per vertex into bytes.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology mode;
    private final VertexFormat format;
    private int vertices;
    private int at = -1;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
        this.format = format;
    }

    private java.nio.ByteBuffer vertex() { return bytes.reserve(0); }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Unlike the game's BufferBuilder, which throws when the previous vertex lacks an element
        // of its format, a new vertex starts here without checking the last one.
        java.nio.ByteBuffer b = bytes.reserve(format.getVertexSize());
        at = b.position();
        b.position(at + format.getVertexSize());
        b.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        vertices++;
        return this;
    }

    private void put(String element, int offsetInElement, java.util.function.IntConsumer write) {
        int off = format.offsetOf(element);
        if (at >= 0 && off >= 0) write.accept(at + off + offsetInElement);
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        put("Color", 0, p -> vertex().put(p, (byte) r).put(p + 1, (byte) g).put(p + 2, (byte) b).put(p + 3, (byte) a));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        put("UV0", 0, p -> vertex().putFloat(p, u).putFloat(p + 4, v));
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
        put("UV1", 0, p -> vertex().putInt(p, packedOverlay));
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        put("UV2", 0, p -> vertex().putInt(p, packedLight));
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        put("Normal", 0, p -> vertex().put(p, (byte) (x * 127)).put(p + 1, (byte) (y * 127)).put(p + 2, (byte) (z * 127)));
        return this;
    }

    /** The mesh written, or null when no vertex was. */
    public MeshData build() {
        // As in the game's class, an empty builder yields null, so callers must check before
        // drawing.
        if (vertices == 0) return null;
        return new MeshData(bytes.take(), new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode));
    }
}
