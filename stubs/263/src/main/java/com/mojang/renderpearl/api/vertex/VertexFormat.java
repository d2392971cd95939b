// Stand-in for com.mojang.renderpearl.api.vertex.VertexFormat: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
    private final java.util.Map<String, Integer> offsets = new java.util.LinkedHashMap<>();
    private int vertexSize;

    public VertexFormat() {}

    /** 26.1's name for how vertices form primitives; each maps to the later {@link com.mojang.renderpearl.api.pipeline.PrimitiveTopology}. */
    public enum Mode {
        LINES, DEBUG_LINES, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS, POINTS;

        public com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology() { return com.mojang.renderpearl.api.pipeline.PrimitiveTopology.valueOf(name()); }
    }

    /** A format of named elements in order, each with its size in bytes. */
    public static VertexFormat of(Object... namesAndSizes) {
        VertexFormat f = new VertexFormat();
        for (int i = 0; i < namesAndSizes.length; i += 2) {
            f.offsets.put((String) namesAndSizes[i], f.vertexSize);
            f.vertexSize += (Integer) namesAndSizes[i + 1];
        }
        return f;
    }

    public int getVertexSize() { return vertexSize; }

    /** Where an element starts within a vertex, or -1 when the format lacks it. */
    public int offsetOf(String element) { return offsets.getOrDefault(element, -1); }

    public static class class_5596 {
        public static java.lang.Object field_27382;
    }
}
