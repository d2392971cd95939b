// Stand-in for the game's StonecutterBlock (its block state properties; a use opens its menu).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike the game's stonecutter, this class defines no FACING state property.
 */
public class StonecutterBlock extends Block {
    public StonecutterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return new net.minecraft.world.MenuProvider() {
            @Override
            public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("container.stonecutter"); }

            @Override
            public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory,
                    net.minecraft.world.entity.player.Player player) {
                // Unlike the game, the menu is made without this block's level and position.
                return net.minecraft.world.inventory.MenuType.STONECUTTER.create(containerId, inventory);
            }
        };
    }
}
