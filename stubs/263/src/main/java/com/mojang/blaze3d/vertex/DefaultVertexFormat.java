// Stand-in for blaze3d's standard vertex formats.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    /** Position, colour, uv, light and normal (with padding), as the game's block format. */
    public static final VertexFormat BLOCK = VertexFormat.of("Position", 12, "Color", 4, "UV0", 8, "UV2", 4, "Normal", 4);
    public static final VertexFormat POSITION_COLOR = VertexFormat.of("Position", 12, "Color", 4);

    private DefaultVertexFormat() {}
}
