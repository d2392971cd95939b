// Stand-in for the game's AbstractCauldronBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock(Properties properties) {
        super(properties);
    }

    /**
     * A bucket or bottle used on a cauldron: a full bucket empties into it (water, lava, powder snow), an empty bucket takes a
     * full one's contents, a water bottle adds a level of water and a glass bottle takes one; the item is swapped for what it
     * becomes (not in creative), on both sides (the client's inventory as the server's slot packets would leave it). The
     * server's world changes; the client's waits for it.
     */
    @Override
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        int water = state.is(Blocks.WATER_CAULDRON) ? state.getValue(LayeredCauldronBlock.LEVEL) : 0;
        boolean full = water == 3 || state.is(Blocks.LAVA_CAULDRON) || state.is(Blocks.POWDER_SNOW_CAULDRON) && state.getValue(LayeredCauldronBlock.LEVEL) == 3;
        var potion = stack.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
        boolean waterBottle = stack.is(net.minecraft.world.item.Items.POTION) && potion != null
            && potion.is(net.minecraft.core.registries.BuiltInRegistries.POTION.get(net.minecraft.resources.Identifier.withDefaultNamespace("water")).orElseThrow());
        BlockState to = null;
        net.minecraft.world.item.ItemStack back = null;
        if (stack.is(net.minecraft.world.item.Items.WATER_BUCKET)) to = Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3);
        else if (stack.is(net.minecraft.world.item.Items.LAVA_BUCKET)) to = Blocks.LAVA_CAULDRON.defaultBlockState();
        else if (stack.is(net.minecraft.world.item.Items.POWDER_SNOW_BUCKET)) to = Blocks.POWDER_SNOW_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3);
        if (to != null) back = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BUCKET);
        else if (stack.is(net.minecraft.world.item.Items.BUCKET) && full) {
            to = Blocks.CAULDRON.defaultBlockState();
            back = new net.minecraft.world.item.ItemStack(water == 3 ? net.minecraft.world.item.Items.WATER_BUCKET
                : state.is(Blocks.LAVA_CAULDRON) ? net.minecraft.world.item.Items.LAVA_BUCKET : net.minecraft.world.item.Items.POWDER_SNOW_BUCKET);
        } else if (waterBottle && water < 3 && (water > 0 || state.is(Blocks.CAULDRON))) {
            to = Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, water + 1);
            back = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE);
        } else if (stack.is(net.minecraft.world.item.Items.GLASS_BOTTLE) && water > 0) {
            to = water == 1 ? Blocks.CAULDRON.defaultBlockState() : state.setValue(LayeredCauldronBlock.LEVEL, water - 1);
            back = potion(stack);
        }
        if (to == null) return net.minecraft.world.InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!level.isClientSide()) level.setBlock(pos, to, UPDATE_ALL);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            if (stack.isEmpty()) player.setItemInHand(hand, back);
            else player.getInventory().add(back);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    private static net.minecraft.world.item.ItemStack potion(net.minecraft.world.item.ItemStack glass) {
        return net.minecraft.world.item.alchemy.PotionContents.createItemStack(net.minecraft.world.item.Items.POTION,
            net.minecraft.core.registries.BuiltInRegistries.POTION.get(net.minecraft.resources.Identifier.withDefaultNamespace("water")).orElseThrow());
    }
}
