// Stand-in for the game's NetherPortalBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock(Properties properties) {
        // The game's default axis is x; this stub sets none.
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /**
     * A fire at this place lights a portal where it stands in an empty obsidian frame (2-21 wide, 3-21 high, along x or z):
     * the frame fills with portal blocks of its axis; false where there is no such frame.
     */
    public static boolean light(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos at) {
        // The game's block has no such method; its fire finds and fills frames through a separate
        // portal-shape class.
        for (Direction.Axis axis : new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}) {
            Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
            net.minecraft.core.BlockPos bottom = at;
            while (bottom.getY() > at.getY() - 21 && empty(level, bottom.below())) bottom = bottom.below();
            net.minecraft.core.BlockPos left = bottom;
            while (left.distManhattan(bottom) < 21 && empty(level, left.relative(right.getOpposite()))) left = left.relative(right.getOpposite());
            int width = 0, height = 0;
            while (width < 22 && empty(level, left.relative(right, width))) width++;
            while (height < 22 && empty(level, left.above(height))) height++;
            if (width < 2 || width > 21 || height < 3 || height > 21) continue;
            boolean frame = true;
            for (int i = -1; i <= width && frame; i++) {
                for (int j = -1; j <= height && frame; j++) {
                    boolean edge = i == -1 || i == width || j == -1 || j == height, corner = (i == -1 || i == width) && (j == -1 || j == height);
                    net.minecraft.world.level.block.state.BlockState s = level.getBlockState(left.relative(right, i).above(j));
                    if (!corner) frame = edge ? s.is(Blocks.OBSIDIAN) : empty(s);
                }
            }
            if (!frame) continue;
            BlockState portal = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(net.minecraft.resources.Identifier.withDefaultNamespace("nether_portal")).defaultBlockState().setValue(AXIS, axis);
            for (int i = 0; i < width; i++) for (int j = 0; j < height; j++) level.setBlock(left.relative(right, i).above(j), portal, 18);
            return true;
        }
        return false;
    }

    private static boolean empty(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return empty(level.getBlockState(pos)); }

    /**
     * Here only air and fire count as empty; the game also treats nether portal blocks as empty.
     */
    private static boolean empty(BlockState s) { return s.isAir() || s.getBlock() instanceof BaseFireBlock; }
}
