// Stand-in for blaze3d's GPU texture format (26.2).
package com.mojang.renderpearl.api;

public enum GpuFormat { RGBA8_UNORM, DEPTH32_FLOAT }
