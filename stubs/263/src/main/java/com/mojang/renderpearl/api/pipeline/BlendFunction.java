// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.pipeline.BlendFunction: named values (nothing is blended here).
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
