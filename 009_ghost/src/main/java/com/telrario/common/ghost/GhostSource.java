package com.telrario.common.ghost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A structure the ghost renderer can draw. {@code rotation}/{@code mirror} map source-local coordinates into the
 * placed result; {@link #id()} identifies the source and {@link #version()} tracks its changes.
 */
public interface GhostSource {

    /** Stable source identity. */
    String id();

    /** Whether this source is currently shown. */
    default boolean visible() { return true; }

    /** Changes whenever the source geometry changes. */
    long version();

    /**
     * The bounds treat the origin as the minimum corner of the placed structure.
     */
    BlockPos origin();

    default Rotation rotation() { return Rotation.NONE; }

    default Mirror mirror() { return Mirror.NONE; }

    /** Source-local dimensions before applying {@link #rotation()}. */
    int width();
    int height();
    int length();

    /** Reports every source section. */
    void forEachSection(SectionVisitor visitor);

    /** Returns the cells of one section. */
    GhostCells snapshot(int sectionX, int sectionY, int sectionZ);

    /** Aggregate render generation of the whole source. */
    default long generation() { return 0L; }

    /** Render generation of one source section. */
    default long sectionGeneration(int sectionX, int sectionY, int sectionZ) {
        // A constant zero means a section's generation never changes unless the source overrides
        // this.
        return 0L;
    }

    GhostStyle style();

    /**
     * Unless overridden, face culling follows the style's occlusion culling setting.
     */
    default boolean faceCulling() { return style().occlusionCulling(); }

    @FunctionalInterface
    interface SectionVisitor {
        void section(int sectionX, int sectionY, int sectionZ);
    }

    /** Bounds of the placed structure; quarter turns swap width and length. */
    default BoundingBox bounds() {
        BlockPos p = origin();
        // Only quarter turns swap the footprint, and a half turn keeps it. For example, width 3
        // and length 5 at origin 0,0,0 turned 90 degrees gives x 0..4 and z 0..2.
        boolean transpose = rotation() == Rotation.CLOCKWISE_90 || rotation() == Rotation.COUNTERCLOCKWISE_90;
        int outWidth = transpose ? length() : width();
        int outLength = transpose ? width() : length();
        return new BoundingBox(p.getX(), p.getY(), p.getZ(), p.getX() + outWidth - 1, p.getY() + height() - 1, p.getZ() + outLength - 1);
    }

    /** Returns a provider-supplied preview block lookup, or {@code null}. */
    default BlockAt previewBlocks() { return null; }

    @FunctionalInterface
    interface BlockAt {
        BlockState at(int sourceX, int sourceY, int sourceZ);
    }
}
