// Stand-in for com.mojang.blaze3d.buffers.GpuBufferSlice: a buffer, offset and length.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
