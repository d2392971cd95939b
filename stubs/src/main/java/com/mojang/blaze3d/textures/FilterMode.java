// Stand-in for com.mojang.blaze3d.textures.FilterMode: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.blaze3d.textures;

public class FilterMode {
}
