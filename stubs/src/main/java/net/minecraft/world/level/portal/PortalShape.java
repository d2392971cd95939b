// Stand-in for the game's nether portal frame finder: an obsidian frame of 2..21 wide, 3..21 tall inner air.
package net.minecraft.world.level.portal;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class PortalShape {
    private final BlockPos bottomLeft;
    private final int width, height;

    private PortalShape(BlockPos bottomLeft, int width, int height) {
        this.bottomLeft = bottomLeft;
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public BlockPos getBottomLeft() { return bottomLeft; }

    /** The empty frame around pos along the axis, if pos lies inside a complete obsidian frame. */
    public static Optional<PortalShape> findEmptyPortalShape(Level level, BlockPos pos, Direction.Axis axis) {
        Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        Direction left = right.getOpposite();
        // Only air counts as inside the frame here, and the walk down may reach the world's
        // bottom; the game also accepts fire and portal blocks inside, and looks at most 21 blocks
        // down.
        BlockPos p = pos;
        while (level.getBlockState(p.below()).isAir() && p.getY() > level.getMinY()) p = p.below();
        if (!level.getBlockState(p.below()).is(Blocks.OBSIDIAN)) return Optional.empty();
        int back = 0;
        while (back < 21 && level.getBlockState(p.relative(left)).isAir()) { p = p.relative(left); back++; }
        if (!level.getBlockState(p.relative(left)).is(Blocks.OBSIDIAN)) return Optional.empty();
        int w = 0;
        while (w < 22 && level.getBlockState(p.relative(right, w)).isAir()) w++;
        if (w < 2 || w > 21 || !level.getBlockState(p.relative(right, w)).is(Blocks.OBSIDIAN)) return Optional.empty();
        int h = 0;
        outer:
        while (h < 22) {
            for (int i = 0; i < w; i++) if (!level.getBlockState(p.relative(right, i).above(h)).isAir()) break outer;
            h++;
        }
        if (h < 3 || h > 21) return Optional.empty();
        for (int i = 0; i < w; i++) {
            if (!level.getBlockState(p.relative(right, i).below()).is(Blocks.OBSIDIAN)
                    || !level.getBlockState(p.relative(right, i).above(h)).is(Blocks.OBSIDIAN)) return Optional.empty();
        }
        for (int j = 0; j < h; j++) {
            if (!level.getBlockState(p.relative(left).above(j)).is(Blocks.OBSIDIAN)
                    || !level.getBlockState(p.relative(right, w).above(j)).is(Blocks.OBSIDIAN)) return Optional.empty();
        }
        return Optional.of(new PortalShape(p, w, h));
    }
}
