// Stand-in for the game's menu slot: a view of one container slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public final int x, y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() { return slot; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(ItemStack stack) { container.setItem(slot, stack); }

    public boolean mayPlace(ItemStack stack) { return true; }

    /**
     * Fixed at 99, where the game asks the container for its limit.
     */
    public int getMaxStackSize() { return 99; }

    public boolean isActive() { return true; }
}
