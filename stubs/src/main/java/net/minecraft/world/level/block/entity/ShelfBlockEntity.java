// Stand-in for the game's shelf block entity: three item slots.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's shelf, these items are never saved or loaded, and TYPE lists no blocks, so its
 * isValid is false for every state.
 */
public class ShelfBlockEntity extends BlockEntity implements Container {
    public static final BlockEntityType<ShelfBlockEntity> TYPE = new BlockEntityType<>();
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(3, ItemStack.EMPTY));

    public ShelfBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public List<ItemStack> getItems() { return items; }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
}
