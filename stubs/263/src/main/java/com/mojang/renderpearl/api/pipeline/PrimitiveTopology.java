// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.pipeline.PrimitiveTopology: primitive kinds, with how many vertices and indices each primitive takes.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    LINES(2, 2), DEBUG_LINES(2, 2), TRIANGLES(3, 3), TRIANGLE_STRIP(1, 1), TRIANGLE_FAN(1, 1), QUADS(4, 6), POINTS(1, 1);

    public final int primitiveLength;
    public final int indexLength;

    PrimitiveTopology(int primitiveLength, int indexLength) {
        this.primitiveLength = primitiveLength;
        this.indexLength = indexLength;
    }

    /** Indices needed for this many vertices. */
    public int indexCount(int vertices) { return vertices / primitiveLength * indexLength; }
}
