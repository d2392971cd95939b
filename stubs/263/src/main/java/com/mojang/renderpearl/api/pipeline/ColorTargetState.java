// Stand-in for blaze3d's colour output of a pipeline: blending, format and channel write mask.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, com.mojang.renderpearl.api.GpuFormat format, int writeMask) {
    public static final int WRITE_ALL = 0xF;

    /** 26.1's form, without a format. */
    public ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) { this(blendFunction, com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, writeMask); }
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, WRITE_ALL);
}
