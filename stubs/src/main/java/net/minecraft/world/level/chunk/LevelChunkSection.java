// Stand-in for the game's chunk section: a 16x16x16 window of its world's block map.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int chunkX, sectionY, chunkZ;

    public LevelChunkSection(Level level, int chunkX, int sectionY, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.sectionY = sectionY;
        this.chunkZ = chunkZ;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(chunkX << 4 | x, sectionY << 4 | y, chunkZ << 4 | z));
    }

    public boolean hasOnlyAir() { return level.blocksIn(chunkX, sectionY, chunkZ).isEmpty(); }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (hasOnlyAir()) return predicate.test(Blocks.AIR.defaultBlockState());
        for (BlockPos p : level.blocksIn(chunkX, sectionY, chunkZ)) if (predicate.test(level.getBlockState(p))) return true;
        return predicate.test(Blocks.AIR.defaultBlockState());
    }

    /** A snapshot of the section's states. */
    public PalettedContainer<BlockState> getStates() {
        // Builds a fresh copy each call, so sets on it never reach the level, unlike the game,
        // whose section returns its own live container.
        PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
        for (BlockPos p : level.blocksIn(chunkX, sectionY, chunkZ)) states.set(p.getX() & 15, p.getY() & 15, p.getZ() & 15, level.getBlockState(p));
        return states;
    }
}
