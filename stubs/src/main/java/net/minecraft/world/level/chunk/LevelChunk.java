// Stand-in for the game's loaded chunk: a column of its level; blocks are read through the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }

    /** Sets a block of this chunk in its level; the state it replaced, or null when it already was that state. */
    public BlockState setBlockState(BlockPos p, BlockState state, int flags) {
        BlockState old = getBlockState(p);
        if (old == state) return null;
        level.store(p, state);
        return old;
    }

    public int getMinSectionY() { return level.getMinY() >> 4; }

    public int getMinY() { return level.getMinY(); }

    public int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }

    public LevelChunkSection[] getSections() {
        int n = ((level.getMaxY() + 1) >> 4) - getMinSectionY();
        LevelChunkSection[] out = new LevelChunkSection[n];
        for (int i = 0; i < n; i++) out[i] = new LevelChunkSection(level, pos.x(), getMinSectionY() + i, pos.z());
        return out;
    }

    public java.util.Set<BlockPos> getBlockEntitiesPos() { return new java.util.LinkedHashSet<>(level.blockEntitiesIn(pos.x(), pos.z())); }

    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos p) { return level.getBlockEntity(p); }

    /** A block entity leaves this chunk (dropped from its level). */
    public void removeBlockEntity(BlockPos p) { level.removeBlockEntity(p); }

    /** Every chunk of the stand-in world is fully loaded and ticking. */
    public net.minecraft.server.level.FullChunkStatus getFullStatus() { return net.minecraft.server.level.FullChunkStatus.ENTITY_TICKING; }
}
