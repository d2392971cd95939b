// Stand-in for com.mojang.blaze3d.pipeline.BlendFunction: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.blaze3d.pipeline;

public class BlendFunction {
}
