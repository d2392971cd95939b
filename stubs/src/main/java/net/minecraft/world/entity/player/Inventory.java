// Stand-in for the game's player inventory: 36 main slots (0-8 the hotbar), armour 36-39, offhand 40, and the selected slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SELECTION_SIZE = 9, SLOT_OFFHAND = 40;
    public final Player player;
    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public List<ItemStack> getNonEquipmentItems() { return slots.subList(0, INVENTORY_SIZE); }

    @Override
    public int getContainerSize() { return slots.size(); }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY; }

    @Override
    public void setItem(int slot, ItemStack stack) { slots.set(slot, stack); }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot");
        selected = slot;
    }

    public ItemStack getSelectedItem() { return getItem(selected); }

    /** The first slot holding the same item and components, or -1. */
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (!slots.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, slots.get(i))) return i;
        }
        return -1;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Places the whole stack in the first empty main slot, unlike the game, which first tops up
     * matching part stacks; with no empty slot nothing moves.
     */
    public boolean add(ItemStack stack) {
        int free = getFreeSlot();
        if (free < 0) return false;
        slots.set(free, stack.copy());
        stack.setCount(0);
        return true;
    }

    public void clearContent() { Collections.fill(slots, ItemStack.EMPTY); }
}
