// Stand-in for com.mojang.blaze3d.buffers.GpuBufferSlice: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
