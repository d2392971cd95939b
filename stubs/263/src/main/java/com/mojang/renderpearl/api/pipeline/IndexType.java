// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.pipeline.IndexType: 16-bit or 32-bit indices.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT(2), INT(4);

    public final int bytes;

    IndexType(int bytes) { this.bytes = bytes; }

    /** The narrowest width that can index this many vertices. */
    public static IndexType least(int vertices) { return (vertices & 0xFFFF0000) != 0 ? INT : SHORT; }
}
