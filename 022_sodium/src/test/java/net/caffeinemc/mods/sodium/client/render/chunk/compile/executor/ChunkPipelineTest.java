/*
 * Tests three chunk-build helpers on their own: the job queue's order and shutdown, per-state
 * block flags and their cache, and the sort scratch buffers. job() wraps a section in a meshing
 * task whose result is dropped, so the queue test sees only ordering.
 */
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockPropertyCache;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.data.SortContext;
import net.caffeinemc.mods.sodium.client.util.collections.BitArray;
import net.minecraft.class_2248;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import org.junit.jupiter.api.Test;

/** The chunk job queue, the block flag cache and the sort scratch buffers. */
class ChunkPipelineTest {

    private static ChunkJob job(RenderSection section) {
        return new ChunkJobTyped<>(new ChunkBuilderMeshingTask(section, 0), result -> { });
    }

    @Test
    void SG_J19_visibleImportantJobsGoFirst() throws InterruptedException {
        // critical is added after background yet must come out first, being flagged important and
        // its section seen at frame 3.
        ChunkJobQueue queue = new ChunkJobQueue(1);
        RenderSection seen = new RenderSection(1, 0, 0);
        seen.setLastVisibleFrame(3);
        ChunkJob background = job(new RenderSection(0, 0, 0));
        ChunkJob critical = job(seen);
        queue.add(background, false);
        queue.add(critical, true);
        assertSame(critical, queue.waitForNextJob(0));
        assertEquals(1, queue.size());
        // shutdown returns the one job still queued and stops the queue.
        assertEquals(1, queue.shutdown().size());
        assertFalse(queue.isRunning());
    }

    @Test
    void SG_J22_blockFlagsPerState() {
        // Two states registered with different flags; with field_11458 the assertion expects
        // render shape 2 in the flag byte.
        class_2680 stone = class_2248.register(new class_2680(new class_2248(), false, false, true, class_2464.field_11458, class_3610.EMPTY));
        class_2680 water = class_2248.register(new class_2680(new class_2248(), false, false, false, class_2464.field_11455, class_3610.FLUID));
        byte s = BlockPropertyCache.getFlags(stone);
        byte w = BlockPropertyCache.getFlags(water);
        assertEquals(BlockPropertyCache.MASK_IS_SOLID_RENDER | (2 << BlockPropertyCache.MASK_RENDER_SHAPE_SHIFT), s);
        assertEquals(BlockPropertyCache.MASK_HAS_FLUID, w);
        // A second lookup of the same state must give the same byte.
        assertEquals(s, BlockPropertyCache.getFlags(stone));
    }

    @Test
    void SG_J23_scratchBuffersGrowAndBitsAreCleared() {
        SortContext context = SortContext.get();
        assertTrue(context.getStack(100).length >= 100);
        // Bit 5 is set in a 64-bit set, then a smaller request must come back with it cleared, so
        // reused scratch never carries earlier marks.
        BitArray bits = context.getUnvisited(64);
        bits.set(5);
        assertFalse(context.getUnvisited(32).get(5));
    }
}
