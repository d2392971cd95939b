// Stand-in for blaze3d's GPU texture format enum.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8, DEPTH32;

    public boolean hasStencilAspect() { return false; }
}
