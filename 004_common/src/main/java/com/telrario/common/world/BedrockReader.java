package com.telrario.common.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Takes a column's bedrock fingerprint from a level.
 */
public final class BedrockReader {

    private BedrockReader() {}

    /**
     * The column's fingerprint, using the floor layer when it is natural and
     * the roof layer, in dimensions with a ceiling, when not; null when
     * neither is.
     */
    public static WorldFingerprint.Sample take(Level level, String dim, int cx, int cz) {
        // The floor is the lowest build height; its fingerprint covers the four layers above it.
        int y = level.getMinY();
        boolean[] floor = naturalBits(level, cx, cz, y, false);
        if (floor != null)
            return new WorldFingerprint.Sample(cx, cz, dim, y, null,
                    WorldFingerprint.hash(dim, y, null, floor, null));

        // Only dimensions with a ceiling have a roof to fall back on.
        if (!level.dimensionType().hasCeiling()) return null;
        // The top of the logical height; for example, min Y 0 with logical height 128 gives 127.
        int r = level.getMinY() + level.dimensionType().logicalHeight() - 1;
        boolean[] roof = naturalBits(level, cx, cz, r, true);
        if (roof == null) return null;
        return new WorldFingerprint.Sample(cx, cz, dim, null, r,
                WorldFingerprint.hash(dim, null, r, null, roof));
    }

    /**
     * The hash of the sample's layers as they are now, or
     * {@link WorldFingerprint.Reading.NoBedrock} when a layer the sample names
     * is no longer natural bedrock. A sample from another dimension or an
     * unloaded chunk reads as not loaded.
     */
    public static WorldFingerprint.Reading read(Level level, String dim, WorldFingerprint.Sample s) {
        // A sample is only comparable in its own dimension, and only when its chunk is present.
        if (!dim.equals(s.dim) || !loaded(level, s.cx, s.cz))
            return new WorldFingerprint.Reading.NotLoaded();
        boolean[] floor = null, roof = null;
        // Every layer the sample names must still be natural, or the whole reading is NoBedrock.
        if (s.floor != null) {
            floor = naturalBits(level, s.cx, s.cz, s.floor, false);
            if (floor == null) return new WorldFingerprint.Reading.NoBedrock();
        }
        if (s.roof != null) {
            roof = naturalBits(level, s.cx, s.cz, s.roof, true);
            if (roof == null) return new WorldFingerprint.Reading.NoBedrock();
        }
        // Hashed with the sample's own Ys, so unchanged layers reproduce the sample's hash.
        return new WorldFingerprint.Reading.Hash(WorldFingerprint.hash(dim, s.floor, s.roof, floor, roof));
    }

    /**
     * Whether the level has the chunk loaded.
     */
    public static boolean loaded(Level level, int cx, int cz) {
        return level.getChunkSource().hasChunk(cx, cz);
    }

    /**
     * The four layers beside a fully bedrock layer at {@code solidY} (above it
     * for a floor, below it for a roof), or null when that layer is not solid
     * or the bits do not look natural.
     */
    private static boolean[] naturalBits(Level level, int cx, int cz, int solidY, boolean roof) {
        if (!solidLayer(level, cx, cz, solidY)) return null;
        // A roof's four layers run from solidY-4 to solidY-1, just under it; a floor's run from
        // solidY+1 to solidY+4.
        boolean[] bits = roof ? bits(level, cx, cz, solidY - 4) : bits(level, cx, cz, solidY + 1);
        return WorldFingerprint.isNatural(bits, roof) ? bits : null;
    }

    private static boolean solidLayer(Level level, int cx, int cz, int y) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Shifting by 4 turns chunk coordinates into block coordinates: chunk -1 starts at x -16.
        for (int dz = 0; dz < 16; dz++)
            for (int dx = 0; dx < 16; dx++)
                if (!level.getBlockState(p.set((cx << 4) + dx, y, (cz << 4) + dz)).is(Blocks.BEDROCK))
                    return false;
        return true;
    }

    private static boolean[] bits(Level level, int cx, int cz, int fromY) {
        // Four 16x16 layers make 1024 entries, indexed dy*256 + dz*16 + dx; dx 3, dz 2, dy 1 is
        // index 291.
        boolean[] out = new boolean[256 * 4];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < 4; dy++)
            for (int dz = 0; dz < 16; dz++)
                for (int dx = 0; dx < 16; dx++)
                    out[dy * 256 + dz * 16 + dx] = level.getBlockState(
                            p.set((cx << 4) + dx, fromY + dy, (cz << 4) + dz)).is(Blocks.BEDROCK);
        return out;
    }
}
