// Stand-in for the game's HopperBlock class (a kind of block callers test with instanceof), with its block entity.
package net.minecraft.world.level.block;

public class HopperBlock extends BaseEntityBlock {
    public HopperBlock(Properties properties) {
        super(properties);
    }

    /** Its block entity: 5 slots, with the hopper menu. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.of(this), pos, state,
            5, net.minecraft.world.inventory.MenuType.HOPPER, "container.hopper");
    }
}
