// Stand-in for the game's copper golem statue (facing and pose).
package net.minecraft.world.level.block;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Unlike the game's statue, nothing here changes its pose on a click.
 */
public class CopperGolemStatueBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Pose> POSE = EnumProperty.create("copper_golem_pose", Pose.class);

    public CopperGolemStatueBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, POSE); }

    public enum Pose implements StringRepresentable {
        STANDING("standing"), SITTING("sitting"), RUNNING("running"), STAR("star");

        private final String name;

        Pose(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }
}
