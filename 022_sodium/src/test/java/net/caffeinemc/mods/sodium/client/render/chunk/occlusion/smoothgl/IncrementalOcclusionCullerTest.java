/*
 * Builds a section manager holding the 5 × 5 chunks around the origin and checks the culler's
 * visible set: it starts at the camera's section, is reused for the same view, keeps opposite
 * pitches apart and shrinks with a smaller distance.
 */
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion.smoothgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.class_4076;
import net.minecraft.class_638;
import org.junit.jupiter.api.Test;

class IncrementalOcclusionCullerTest {

    private static IncrementalOcclusionCuller culler() {
        RenderSectionManager manager = new RenderSectionManager(new class_638(), 4, new CommandList());
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) manager.onChunkAdded(x, z);
        return new IncrementalOcclusionCuller(new SectionGraph(manager));
    }

    @Test
    void SG_J21_visibleSetFromTheCameraSectionThenCached() {
        IncrementalOcclusionCuller culler = culler();
        Viewport view = new Viewport(8, 72, 8, 0, 0);
        long[] visible = culler.computeVisible(view, 2);
        assertTrue(visible.length > 1);
        // The camera at y 72 lies in section (0, 4, 0), since 72 / 16 = 4, so that packed position
        // must come first.
        assertEquals(class_4076.method_18685(0, 4, 0), visible[0]);
        // Same viewport and distance again must count as one cache hit.
        culler.computeVisible(view, 2);
        assertEquals(1, culler.snapshotStats().cacheHits());
    }

    @Test
    void SG_J21_lookingUpAndDownAreDifferentBuckets_F18() {
        IncrementalOcclusionCuller culler = culler();
        // Pitch 90 and -90 from the same spot must fall in different cache entries, so neither
        // call hits.
        culler.computeVisible(new Viewport(8, 72, 8, 0, 90), 2);
        culler.computeVisible(new Viewport(8, 72, 8, 0, -90), 2);
        assertEquals(0, culler.snapshotStats().cacheHits());
    }

    @Test
    void SG_J21_renderDistanceChangeRebuildsTheSet() {
        IncrementalOcclusionCuller culler = culler();
        Viewport view = new Viewport(8, 72, 8, 0, 0);
        int far = culler.computeVisible(view, 2).length;
        // Distance 1 must give fewer sections than distance 2 from the same view.
        assertTrue(culler.computeVisible(view, 1).length < far);
    }
}
