// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.pipeline.ColorTargetState: blending, format and channel write mask.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, com.mojang.renderpearl.api.GpuFormat format, int writeMask) {
    public static final int WRITE_ALL = 0xF;

    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, WRITE_ALL);
}
