// Stand-in for blaze3d's colour output of a pipeline: blending, format and channel write mask.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, com.mojang.blaze3d.textures.TextureFormat format, int writeMask) {
    public static final int WRITE_ALL = 0xF;

    /** 26.1's form, without a format. */
    public ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) { this(blendFunction, com.mojang.blaze3d.textures.TextureFormat.RGBA8, writeMask); }
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), com.mojang.blaze3d.textures.TextureFormat.RGBA8, WRITE_ALL);
}
