// Stand-in for com.mojang.blaze3d.buffers.GpuBuffer: a GPU buffer (no memory here) that can be sliced.
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
    /** The part of this buffer from offset, length bytes long. */
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }
}
