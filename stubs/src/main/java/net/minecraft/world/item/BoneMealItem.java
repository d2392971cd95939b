// Stand-in for the game's BoneMealItem: used on a plant that grows into a double one (short grass, fern, seagrass), the
// server grows it and one is used.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }

    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext ctx) {
        var level = ctx.getLevel();
        var pos = ctx.getClickedPos();
        Block state = level.getBlockState(pos).getBlock();
        Block grown = state == Blocks.SHORT_GRASS ? Blocks.TALL_GRASS : state == Blocks.FERN ? Blocks.LARGE_FERN : state == Blocks.SEAGRASS ? Blocks.TALL_SEAGRASS : null;
        if (grown == null || !level.getBlockState(pos.above()).canBeReplaced()) return net.minecraft.world.InteractionResult.PASS;
        if (!level.isClientSide()) {
            level.setBlock(pos, grown.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
            level.setBlock(pos.above(), grown.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) ctx.getItemInHand().shrink(1);   // on both sides, as the slot packets leave it
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
