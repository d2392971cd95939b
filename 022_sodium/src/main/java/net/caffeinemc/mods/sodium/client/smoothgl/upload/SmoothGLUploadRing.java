package net.caffeinemc.mods.sodium.client.smoothgl.upload;

import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;

/**
 * Upload Ring Manager.
 * Implements a persistent mapped upload buffer.
 * 
 * The upload ring allows the CPU to write directly to GPU-visible memory without
 * requiring staging buffers or buffer orphaning.
 * 
 * Key features:
 * - Persistent mapped memory (MAP_WRITE_BIT | MAP_PERSISTENT_BIT | MAP_COHERENT_BIT)
 * - Ring buffer allocation (no orphaning required)
 */
public class SmoothGLUploadRing {
    /**
     * mappedPtr is the CPU address of byte 0. head is the byte offset where the next slice starts.
     */
    private final int bufferId;
    private final long mappedPtr;
    private final int capacity;
    private int head;

    /**
     * Creates a new upload ring buffer with the specified capacity.
     * Uses LWJGL 3 for OpenGL buffer creation and persistent mapping.
     * 
     * @param capacity Total capacity in bytes
     */
    public SmoothGLUploadRing(int capacity) {
        this.capacity = capacity;
        
        // Create buffer using OpenGL Direct State Access (DSA)
        this.bufferId = GL45C.glCreateBuffers();
        
        // Allocate immutable storage with:
        // - MAP_WRITE_BIT: CPU can write to the buffer
        // - MAP_PERSISTENT_BIT: Mapping remains valid across draws
        // - MAP_COHERENT_BIT: Changes are immediately visible to GPU
        int flags = GL45C.GL_MAP_WRITE_BIT 
                  | GL45C.GL_MAP_PERSISTENT_BIT 
                  | GL45C.GL_MAP_COHERENT_BIT;
        
        // Storage is immutable, so size and flags are fixed. Persistent mapping needs the same
        // persistent and coherent bits here and in the map call.
        GL45C.glNamedBufferStorage(bufferId, capacity, flags);
        
        // Map the entire buffer for direct CPU access
        this.mappedPtr = GL45C.nglMapNamedBufferRange(bufferId, 0, capacity, flags);
        
        // A failed map returns 0, and the ring cannot be used without an address.
        if (this.mappedPtr == MemoryUtil.NULL) {
            throw new RuntimeException("Failed to map SmoothGL upload ring");
        }
        
        this.head = 0;
    }

    /**
     * Allocates a slice of the upload ring buffer.
     * Uses a ring buffer technique - no orphaning required.
     * 
     * When the head reaches the end of the buffer, it wraps around to 0.
     * Note: This assumes previous allocations have been consumed by the GPU.
     * 
     * @param size Size of the allocation in bytes
     * @return UploadSlice containing the buffer ID, mapped pointer, and offset
     */
    public UploadSlice alloc(int size) {
        // Align to 256-byte boundary
        int alignedSize = align(size, 256);
        
        // Check if we need to wrap around
        if (head + alignedSize >= capacity) {
            // The test is >=, so a slice that would end exactly at capacity also wraps. With
            // capacity 1024, head 768 and size 256, the slice starts at 0.
            head = 0;
        }
        
        // Calculate the pointer for this slice
        long ptr = mappedPtr + head;
        
        // offset is relative to the buffer start, pointer is the absolute CPU address, and size is
        // the aligned size.
        UploadSlice slice = new UploadSlice(bufferId, ptr, head, alignedSize);
        
        // Advance head
        head += alignedSize;
        
        return slice;
    }

    /**
     * Aligns a size to the specified alignment boundary.
     * 
     * @param size Size to align
     * @param alignment Alignment boundary (must be power of 2)
     * @return Aligned size
     */
    private static int align(int size, int alignment) {
        // -alignment is a mask only for powers of two. For example, size 100 with alignment 256
        // gives 256, 256 stays 256, and 0 stays 0.
        return (size + alignment - 1) & -alignment;
    }

    /**
     * Gets the buffer ID for this upload ring.
     */
    public int getBufferId() {
        return bufferId;
    }

    /**
     * Gets the current head position.
     */
    public int getHead() {
        return head;
    }

    /**
     * Resets the ring buffer head to the beginning.
     * Should only be called once the GPU has consumed all previous allocations.
     */
    public void reset() {
        this.head = 0;
    }

    /**
     * Destroys this upload ring and frees OpenGL resources.
     */
    public void destroy() {
        if (mappedPtr != MemoryUtil.NULL) {
            // The buffer is unmapped before it is deleted.
            GL45C.glUnmapNamedBuffer(bufferId);
        }
        if (bufferId != 0) {
            GL45C.glDeleteBuffers(bufferId);
        }
    }
}
