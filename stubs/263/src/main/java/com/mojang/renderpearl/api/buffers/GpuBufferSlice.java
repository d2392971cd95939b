// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.buffers.GpuBufferSlice: a buffer, offset and length.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
