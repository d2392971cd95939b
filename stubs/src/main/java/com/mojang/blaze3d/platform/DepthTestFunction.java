// Stand-in for com.mojang.blaze3d.platform.DepthTestFunction: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.blaze3d.platform;

public class DepthTestFunction {
}
