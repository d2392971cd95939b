// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.vertex.VertexFormat: named elements with their offsets and the vertex size.
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
    private final java.util.Map<String, Integer> offsets = new java.util.LinkedHashMap<>();
    private int vertexSize;

    public VertexFormat() {}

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
}
