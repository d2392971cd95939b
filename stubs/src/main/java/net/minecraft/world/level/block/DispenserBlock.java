// Stand-in for the game's dispenser block class (a kind of block callers test with instanceof), with its block entity (the dropper's too).
package net.minecraft.world.level.block;

public class DispenserBlock extends BaseEntityBlock {
    public DispenserBlock(Properties properties) {
        super(properties);
    }

    /** Its block entity: nine slots, with the 3x3 menu, named as the dispenser or the dropper. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.of(this), pos, state,
            9, net.minecraft.world.inventory.MenuType.GENERIC_3x3, "container." + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this).getPath());
    }
}
