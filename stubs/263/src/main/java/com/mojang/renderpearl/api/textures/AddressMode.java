// Stand-in for blaze3d's texture address modes.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT, MIRRORED_REPEAT, CLAMP_TO_EDGE
}
