// Stand-in for the renderer's blend functions (named values; nothing is blended here).
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
