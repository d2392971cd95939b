// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.textures.AddressMode: texture address modes.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT, MIRRORED_REPEAT, CLAMP_TO_EDGE
}
