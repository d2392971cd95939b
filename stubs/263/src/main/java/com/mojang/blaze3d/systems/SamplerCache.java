// 26.3 form of the game class com.mojang.blaze3d.systems.SamplerCache, a stand-in: one sampler per filter.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;

public final class SamplerCache {
    /** A sampler clamped at the edges with this filter both ways, no mipmaps. */
    public com.mojang.renderpearl.api.textures.GpuSampler getClampToEdge(FilterMode filter) {
        return getSampler(com.mojang.renderpearl.api.textures.AddressMode.CLAMP_TO_EDGE, com.mojang.renderpearl.api.textures.AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }

    public com.mojang.renderpearl.api.textures.GpuSampler getSampler(com.mojang.renderpearl.api.textures.AddressMode u, com.mojang.renderpearl.api.textures.AddressMode v,
            FilterMode min, FilterMode mag, boolean mipmaps) {
        return new com.mojang.renderpearl.api.textures.GpuSampler(u, v, min, mag, mipmaps);
    }
}
