// Stand-in for the game's block placement context: where the block goes and which way the player looks.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext ctx) {
        this(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult());
    }

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
        this.replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }

    @Override
    public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }

    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }

    public boolean replacingClickedOnBlock() { return replaceClicked; }

    public Direction getNearestLookingDirection() { return getNearestLookingDirections()[0]; }

    public Direction getNearestLookingVerticalDirection() {
        return getPlayer() != null && getPlayer().getXRot() < 0 ? Direction.UP : Direction.DOWN;
    }

    /** The six faces ordered by how closely the player looks along them. */
    public Direction[] getNearestLookingDirections() {
        // This sorts by look alone; when the clicked block is not replaced, the game first moves
        // the opposite of the clicked face to the front.
        Player p = getPlayer();
        if (p == null) return new Direction[] {Direction.DOWN, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP};
        net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3.directionFromRotation(p.getXRot(), p.getYRot());
        Direction[] all = Direction.values().clone();
        java.util.Arrays.sort(all, java.util.Comparator.comparingDouble(
                (Direction d) -> -(look.x * d.getStepX() + look.y * d.getStepY() + look.z * d.getStepZ())));
        return all;
    }
}
