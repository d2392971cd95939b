// Stand-in for the game's container menus (chest-like ones; here the crafting table's and stonecutter's too): the
// container's slots in rows (nine wide, three for a 3x3 grid), then the player's inventory and hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container) {
        super(type, containerId);
        int size = container.getContainerSize(), columns = size == 9 ? 3 : Math.min(size, 9), rows = (size + columns - 1) / columns;
        for (int i = 0; i < size; i++) addSlot(new Slot(container, i, 8 + i % columns * 18, 18 + i / columns * 18));
        int top = 31 + rows * 18;
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + (i - 9) % 9 * 18, top + (i - 9) / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, top + 58));
        containerSlots = size;
    }

    private final int containerSlots;

    /** The container's stack to the player's inventory (filled from the hotbar's end), the player's into the container. */
    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        ItemStack stack = getSlot(index).getItem(), moved = stack.copy();
        boolean ok = index < containerSlots ? moveItemStackTo(stack, containerSlots, slots.size(), true) : moveItemStackTo(stack, 0, containerSlots, false);
        return ok ? moved : ItemStack.EMPTY;
    }
}
