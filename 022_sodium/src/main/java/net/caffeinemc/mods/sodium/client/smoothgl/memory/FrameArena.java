/*
 * Bump allocator over one native block from LWJGL MemoryUtil: alloc hands out consecutive slices,
 * reset reclaims them all at once, and destroy frees the block. Slices taken before a reset share
 * memory with the ones handed out after it, and none may be used after destroy.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.memory;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public class FrameArena {
    private final ByteBuffer memory;
    private int offset;
    
    public FrameArena(int size) {
        this.memory = MemoryUtil.memAlloc(size);
        this.offset = 0;
    }
    
    public ByteBuffer alloc(int size) {
        // With capacity 1024 and offset 1000, a 32-byte request is rejected and the message
        // reports 24 bytes available.
        if (offset + size > memory.capacity()) {
            throw new IllegalStateException("Frame arena overflow: requested " + size + 
                " bytes, available " + (memory.capacity() - offset) + " bytes");
        }
        
        ByteBuffer slice = MemoryUtil.memSlice(memory, offset, size);
        offset += size;
        
        return slice;
    }
    
    public void reset() {
        offset = 0;
    }
    
    public int getOffset() {
        return offset;
    }
    
    public int getCapacity() {
        return memory.capacity();
    }
    
    public int getRemaining() {
        return memory.capacity() - offset;
    }
    
    public void destroy() {
        MemoryUtil.memFree(memory);
    }
}
