// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.textures.FilterMode: texture filter modes.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
