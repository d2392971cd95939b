package net.caffeinemc.mods.sodium.client.render.chunk.occlusion.smoothgl;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.lang.reflect.Field;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.class_4076;

/**
 * The loaded sections of a {@link RenderSectionManager} seen as a graph for
 * {@link IncrementalOcclusionCuller}: section keys are packed section positions, edges join
 * face neighbours. The version rises on every topology change.
 */
public final class SectionGraph {

    /** Offsets of the six directions: down, up, north, south, west, east. */
    private static final int[][] OFFSETS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    private final Long2ReferenceMap<RenderSection> sections;
    private int version;

    @SuppressWarnings("unchecked")
    public SectionGraph(RenderSectionManager manager) {
        try {
            Field f = RenderSectionManager.class.getDeclaredField("sectionByPosition");
            f.setAccessible(true);
            this.sections = (Long2ReferenceMap<RenderSection>) f.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("RenderSectionManager has no section map", e);
        }
    }

    public int getVersion() {
        return this.version;
    }

    public void bumpVersion() {
        this.version++;
    }

    /** The key of the loaded section at this position, or Long.MIN_VALUE when none is loaded there. */
    public long sectionAt(long sectionPos) {
        RenderSection s = this.sections.get(sectionPos);
        return s == null || s.isDisposed() ? Long.MIN_VALUE : sectionPos;
    }

    /** Within the render distance of the camera's section on every axis. */
    public boolean isWithinDistance(long section, Viewport viewport, int rdSections) {
        class_4076 cam = viewport.getChunkCoord();
        return Math.abs(class_4076.method_18686(section) - cam.method_10263()) <= rdSections
            && Math.abs(class_4076.method_18689(section) - cam.method_10264()) <= rdSections
            && Math.abs(class_4076.method_18690(section) - cam.method_10260()) <= rdSections;
    }

    public boolean isInsideFrustum(long section, Viewport viewport) {
        return viewport.isBoxVisible((class_4076.method_18686(section) << 4) + 8,
            (class_4076.method_18689(section) << 4) + 8, (class_4076.method_18690(section) << 4) + 8, 8.0f);
    }

    /** Directions that lead away from (or level with) the camera's section, one bit per direction. */
    public int getTraversibleNeighbors(long section, Viewport viewport) {
        class_4076 cam = viewport.getChunkCoord();
        int dx = class_4076.method_18686(section) - cam.method_10263();
        int dy = class_4076.method_18689(section) - cam.method_10264();
        int dz = class_4076.method_18690(section) - cam.method_10260();
        int mask = 0;
        if (dy <= 0) mask |= 1;
        if (dy >= 0) mask |= 1 << 1;
        if (dz <= 0) mask |= 1 << 2;
        if (dz >= 0) mask |= 1 << 3;
        if (dx <= 0) mask |= 1 << 4;
        if (dx >= 0) mask |= 1 << 5;
        return mask;
    }

    /** The loaded neighbour in the direction, or Long.MIN_VALUE. */
    public long neighborOf(long section, int dir) {
        int[] o = OFFSETS[dir];
        return sectionAt(class_4076.method_18685(class_4076.method_18686(section) + o[0],
            class_4076.method_18689(section) + o[1], class_4076.method_18690(section) + o[2]));
    }
}
