// 26.3 form of the game class com.mojang.blaze3d.vertex.DefaultVertexFormat, a stand-in: the standard vertex formats, typed as the 26.3 GPU API's VertexFormat.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    /** Position, colour, uv, light and normal (with padding), as the game's block format. */
    public static final VertexFormat BLOCK = VertexFormat.of("Position", 12, "Color", 4, "UV0", 8, "UV2", 4, "Normal", 4);
    /** 26.3's block format. */
    public static final VertexFormat BLOCK_2 = BLOCK;
    public static final VertexFormat POSITION_COLOR = VertexFormat.of("Position", 12, "Color", 4);

    private DefaultVertexFormat() {}
}
