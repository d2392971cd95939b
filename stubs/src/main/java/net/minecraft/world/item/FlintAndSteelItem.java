// Stand-in for the game's FlintAndSteelItem: used on a block it lights a fire beside it, which lights a nether portal frame.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }

    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext ctx) {
        var level = ctx.getLevel();
        net.minecraft.core.BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        if (!level.getBlockState(at).isAir()) return net.minecraft.world.InteractionResult.FAIL;
        if (!net.minecraft.world.level.block.NetherPortalBlock.light(level, at)) {
            level.setBlock(at, net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(net.minecraft.resources.Identifier.withDefaultNamespace("fire")).defaultBlockState(), 11);
        }
        var stack = ctx.getItemInHand();
        // Damage only grows here; the game's item breaks once its damage reaches its maximum.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) stack.set(net.minecraft.core.component.DataComponents.DAMAGE, stack.getDamageValue() + 1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
