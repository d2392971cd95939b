// Stand-in for com.mojang.blaze3d.buffers.GpuBuffer: a GPU buffer (no memory here) that can be sliced.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    /** Its size in bytes. */
    public final long size;
    private boolean closed;

    public GpuBuffer() { this(0); }

    public GpuBuffer(long size) { this.size = size; }

    public long size() { return size; }

    /** The whole buffer. */
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }

    /** The part of this buffer from offset, length bytes long. */
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }
}
