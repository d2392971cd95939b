// Stand-in for blaze3d's growable off-heap byte buffer that vertex builders write into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    /** Room for n more bytes, growing the buffer when needed; the buffer to write them into. */
    ByteBuffer reserve(int n) {
        if (buffer.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + n)).order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        return buffer;
    }

    /** The bytes written so far, as a read-only view, and starts over. */
    ByteBuffer take() {
        ByteBuffer out = buffer.duplicate().flip().slice().order(ByteOrder.nativeOrder());
        buffer = ByteBuffer.allocateDirect(buffer.capacity()).order(ByteOrder.nativeOrder());
        return out;
    }

    @Override
    public void close() {}
}
