// Stand-in for the game's crafter block entity: nine slots, each of which can be switched off.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends BlockEntity implements Container, net.minecraft.world.MenuProvider {
    private final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);

    public CrafterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public int getContainerSize() { return 9; }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    /** Slots the start and tests switch off. */
    public final boolean[] disabled = new boolean[9];

    public boolean isSlotDisabled(int slot) { return disabled[slot]; }

    /** Its saved data's switched-off slots (disabled_slots). */
    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag) {
        java.util.Arrays.fill(disabled, false);
        // Unlike the game's crafter, only disabled_slots is read here, and saved items are not
        // loaded into the slots.
        for (int slot : tag.getIntArray("disabled_slots").orElse(new int[0])) if (slot >= 0 && slot < 9) disabled[slot] = true;
    }

    @Override
    public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("container.crafter"); }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player) {
        // Unlike the game, the menu is not given this crafter as its container.
        return new net.minecraft.world.inventory.CrafterMenu(containerId, inventory);
    }
}
