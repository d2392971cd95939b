// Stand-in for the 26.3 GPU API's texture format (com.mojang.renderpearl): colour and depth formats.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM, D32_FLOAT;

    public boolean hasStencilAspect() { return false; }
}
