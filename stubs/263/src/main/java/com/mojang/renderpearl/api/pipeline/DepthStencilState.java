// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.pipeline.DepthStencilState: the test and whether depth is written.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.pipeline.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
}
