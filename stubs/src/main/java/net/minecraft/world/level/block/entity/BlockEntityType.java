// Stand-in for the game's block entity kinds.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;

public final class BlockEntityType<T extends BlockEntity> {
    private final java.util.Set<net.minecraft.world.level.block.Block> validBlocks;

    public BlockEntityType(net.minecraft.world.level.block.Block... validBlocks) { this.validBlocks = java.util.Set.of(validBlocks); }

    public boolean isValid(net.minecraft.world.level.block.state.BlockState state) { return validBlocks.contains(state.getBlock()); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this)); }
}
