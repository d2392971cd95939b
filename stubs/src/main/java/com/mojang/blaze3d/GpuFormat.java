// Stand-in for blaze3d's GPU texture format (26.2).
package com.mojang.blaze3d;

public enum GpuFormat { RGBA8_UNORM, DEPTH32_FLOAT }
