// Stand-in for the game's banner block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    public static final BlockEntityType<BannerBlockEntity> TYPE = new BlockEntityType<>();
    /**
     * Unlike the game, it is never loaded from data, so it stays EMPTY.
     */
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;

    public BannerBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public BannerPatternLayers getPatterns() { return patterns; }
}
