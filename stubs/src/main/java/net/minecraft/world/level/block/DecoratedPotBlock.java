// Stand-in for the game's DecoratedPotBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike the game's pot, nothing here breaks it when a projectile hits it.
 */
public class DecoratedPotBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final EnumProperty<Direction> HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty CRACKED = net.minecraft.world.level.block.state.properties.BooleanProperty.create("cracked");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public DecoratedPotBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HORIZONTAL_FACING, WATERLOGGED, CRACKED);
    }
}
