// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.buffers.GpuBuffer: a GPU buffer (no memory here) that can be sliced.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    /** Its size in bytes. */
    public final long size;
    public static final int USAGE_MAP_READ = 1, USAGE_MAP_WRITE = 2, USAGE_COPY_DST = 8, USAGE_COPY_SRC = 16, USAGE_VERTEX = 32, USAGE_INDEX = 64, USAGE_UNIFORM = 128;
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
