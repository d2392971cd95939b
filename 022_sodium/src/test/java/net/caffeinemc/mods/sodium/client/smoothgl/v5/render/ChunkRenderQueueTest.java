/*
 * Checks the ordering with the queue cleared and its camera at all zeros. Chunk 2, added second
 * with 10 as its first coordinate, must come out before chunk 1 with 100, so order is not
 * insertion order.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChunkRenderQueueTest {

    @Test
    void SG_J39_nearestChunkFirst_F21() {
        ChunkRenderQueue queue = ChunkRenderQueue.getInstance();
        queue.enable();
        queue.clear();
        queue.updateCamera(0, 0, 0, 0, 0, 0);
        queue.addChunk(1L, 100, 0, 0, () -> { });
        queue.addChunk(2L, 10, 0, 0, () -> { });
        assertEquals(2L, queue.getNextChunk().chunkId);
    }
}
