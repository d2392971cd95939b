// Stand-in for the renderer's sampler cache: one sampler per filter.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;

public final class SamplerCache {
    /** Clamped sampler of this filter. */
    public net.minecraft.class_12137 method_75294(FilterMode filter) { return new net.minecraft.class_12137(filter, false); }

    /** Repeating sampler of this filter. */
    public net.minecraft.class_12137 method_75297(FilterMode filter) { return new net.minecraft.class_12137(filter, true); }

    /** A sampler clamped at the edges with this filter both ways, no mipmaps. */
    public com.mojang.blaze3d.textures.GpuSampler getClampToEdge(FilterMode filter) {
        return getSampler(com.mojang.blaze3d.textures.AddressMode.CLAMP_TO_EDGE, com.mojang.blaze3d.textures.AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }

    public com.mojang.blaze3d.textures.GpuSampler getSampler(com.mojang.blaze3d.textures.AddressMode u, com.mojang.blaze3d.textures.AddressMode v,
            FilterMode min, FilterMode mag, boolean mipmaps) {
        return new com.mojang.blaze3d.textures.GpuSampler(u, v, min, mag, mipmaps);
    }
}
