// Stand-in for the game's bucket item holding a fluid (empty for the plain bucket).
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getContent() { return content; }

    /**
     * Used where the player looks: an empty bucket takes the liquid source it hits (a waterlogged block's water too), a full
     * one pours its liquid into the block it hits where that takes water, else beside it; the bucket becomes the full or
     * empty one (not in creative), on both sides (the client's inventory as the server's slot packets would leave it). The
     * server's world changes; the client's waits for it.
     */
    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        var eye = player.getEyePosition();
        boolean empty = content == net.minecraft.world.level.material.Fluids.EMPTY;
        var hit = level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(player.getLookAngle().scale(player.blockInteractionRange())),
            net.minecraft.world.level.ClipContext.Block.OUTLINE, empty ? net.minecraft.world.level.ClipContext.Fluid.SOURCE_ONLY : net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return net.minecraft.world.InteractionResult.PASS;
        boolean server = !level.isClientSide();
        var pos = hit.getBlockPos();
        var state = level.getBlockState(pos);
        var waterlogged = net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;
        Item becomes;
        if (empty) {
            var fluid = state.getFluidState();
            if (!fluid.isSource()) return net.minecraft.world.InteractionResult.FAIL;
            if (server && state.hasProperty(waterlogged)) level.setBlock(pos, state.setValue(waterlogged, false), 11);
            else if (server) level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 11);
            becomes = fluid.getType().isSame(net.minecraft.world.level.material.Fluids.WATER) ? Items.WATER_BUCKET : Items.LAVA_BUCKET;
        } else {
            boolean water = content.isSame(net.minecraft.world.level.material.Fluids.WATER);
            if (water && state.hasProperty(waterlogged)) {
                if (server) level.setBlock(pos, state.setValue(waterlogged, true), 11);
            } else {
                var at = state.canBeReplaced() ? pos : pos.relative(hit.getDirection());
                if (!level.getBlockState(at).canBeReplaced()) return net.minecraft.world.InteractionResult.FAIL;
                if (server) level.setBlock(at, (water ? net.minecraft.world.level.block.Blocks.WATER : net.minecraft.world.level.block.Blocks.LAVA).defaultBlockState(), 11);
            }
            becomes = Items.BUCKET;
        }
        if (!player.getAbilities().instabuild) {
            var stack = player.getItemInHand(hand);
            stack.shrink(1);
            if (stack.isEmpty()) player.setItemInHand(hand, new ItemStack(becomes));
            else player.getInventory().add(new ItemStack(becomes));
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
