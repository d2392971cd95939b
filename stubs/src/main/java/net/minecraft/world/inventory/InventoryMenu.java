// Stand-in for the game's player inventory menu (container id 0): crafting 0-4, armour 5-8, main 9-35, hotbar 36-44, offhand 45.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;

    public InventoryMenu(Inventory inventory) {
        super(null, CONTAINER_ID);
        net.minecraft.world.SimpleContainer crafting = new net.minecraft.world.SimpleContainer(5);
        for (int i = 0; i < 5; i++) addSlot(new Slot(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + (i - 9) % 9 * 18, 84 + (i - 9) / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    /** The main inventory's stack to the hotbar, the hotbar's to the main inventory, the others' to either. */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        net.minecraft.world.item.ItemStack stack = getSlot(index).getItem(), moved = stack.copy();
        boolean ok = index >= 9 && index < 36 ? moveItemStackTo(stack, 36, 45, false)
            : index >= 36 && index < 45 ? moveItemStackTo(stack, 9, 36, false) : moveItemStackTo(stack, 9, 45, false);
        return ok ? moved : net.minecraft.world.item.ItemStack.EMPTY;
    }
}
