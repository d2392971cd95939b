// Stand-in for the game's block item: placing it asks its block for the placement state.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** The state this item would place, or null when it can't survive there. */
    protected BlockState getPlacementState(BlockPlaceContext ctx) {
        BlockState state = block.getStateForPlacement(ctx);
        return state != null && state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    /** Places the block the context asks for: the placement state is set in the world and one item used (not in creative). */
    public net.minecraft.world.InteractionResult place(BlockPlaceContext ctx) {
        if (!ctx.canPlace()) return net.minecraft.world.InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        if (state == null) return net.minecraft.world.InteractionResult.FAIL;
        ctx.getLevel().setBlock(ctx.getClickedPos(), state, net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE);
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Used on a block, it places its own. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext ctx) { return place(new BlockPlaceContext(ctx)); }

    /** The block's name; an item named apart from its block (seeds, which plant a crop) keeps its own. */
    @Override
    public String getDescriptionId() {
        var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return id != null && !id.equals(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block)) ? super.getDescriptionId() : block.getDescriptionId();
    }
}
