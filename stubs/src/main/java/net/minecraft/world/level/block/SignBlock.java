// Stand-in for the game's SignBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public abstract class SignBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** Where the sign's hitbox centre lies in its cell (the middle for a standing sign). */
    public net.minecraft.world.phys.Vec3 getSignHitboxCenterPosition(BlockState state) { return new net.minecraft.world.phys.Vec3(0.5, 0.5, 0.5); }

    /** Which way the sign faces, in degrees: from its 16-step rotation or its facing. */
    public float getYRotationDegrees(BlockState state) {
        if (state.hasProperty(BlockStateProperties.ROTATION_16)) return state.getValue(BlockStateProperties.ROTATION_16) * 22.5f;
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot();
        return 0f;
    }

    public SignBlock(Properties properties) {
        super(properties);
    }

    /** Its block entity: the text of both sides. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.SignBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.of(this), pos, state);
    }
}
