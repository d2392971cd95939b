package net.caffeinemc.mods.sodium.client.smoothgl.upload;

/**
 * Represents a slice of the upload ring buffer.
 * Used by SmoothGLUploadRing.alloc() to return allocation details.
 */
public class UploadSlice {
    private final int bufferId;
    private final long pointer;
    private final int offset;
    private final int size;

    /**
     * Describes one ring allocation. pointer equals the mapped base plus offset, and size is the
     * aligned size, not the requested size.
     */
    public UploadSlice(int bufferId, long pointer, int offset, int size) {
        this.bufferId = bufferId;
        this.pointer = pointer;
        this.offset = offset;
        this.size = size;
    }

    public int getBufferId() {
        return bufferId;
    }

    public long getPointer() {
        return pointer;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }
}
