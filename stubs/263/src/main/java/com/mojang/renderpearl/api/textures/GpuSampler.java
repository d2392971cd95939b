// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.textures.GpuSampler: its address modes, filters and mipmap use (a record; no GPU here).
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
    private final AddressMode u, v;
    private final FilterMode min, mag;
    private final boolean mipmaps;

    public GpuSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
        this.u = u;
        this.v = v;
        this.min = min;
        this.mag = mag;
        this.mipmaps = mipmaps;
    }

    public AddressMode getAddressModeU() { return u; }

    public AddressMode getAddressModeV() { return v; }

    public FilterMode getMinFilter() { return min; }

    public FilterMode getMagFilter() { return mag; }

    public boolean useMipmaps() { return mipmaps; }
}
