// Stand-in for the game's open container menu: its id, slots and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /**
     * A click on a slot (-999: outside the menu), carried out as the game's server does for the container click packet:
     * PICKUP takes, puts, merges or swaps with the cursor (button 1: half, one; outside: drops the cursor's); QUICK_MOVE
     * moves the slot's stack across; SWAP exchanges it with hotbar slot `button` or the off hand (40); THROW drops one
     * (button 1: the stack); PICKUP_ALL gathers the cursor's item from the slots, part stacks first.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        Slot slot = slotId >= 0 && slotId < slots.size() ? slots.get(slotId) : null;
        ItemStack in = slot == null ? ItemStack.EMPTY : slot.getItem();
        switch (input) {
            case PICKUP -> {
                if (slotId == -999 && !carried.isEmpty()) drop(player, carried.split(button == 0 ? carried.getCount() : 1));
                if (slot == null) return;
                if (carried.isEmpty()) carried = in.split(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
                else if (in.isEmpty()) slot.set(carried.split(button == 0 ? carried.getCount() : 1));
                else if (ItemStack.isSameItemSameComponents(in, carried)) {
                    int n = Math.min(button == 0 ? carried.getCount() : 1, in.getMaxStackSize() - in.getCount());
                    in.grow(n);
                    carried.shrink(n);
                } else {
                    slot.set(carried);
                    carried = in;
                }
            }
            case QUICK_MOVE -> {
                if (slot == null) return;
                for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); ) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> {
                if (slot == null || !(button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) return;
                slot.set(player.getInventory().getItem(button));
                player.getInventory().setItem(button, in);
            }
            case THROW -> {
                if (slot != null && carried.isEmpty() && !in.isEmpty()) drop(player, in.split(button == 0 ? 1 : in.getCount()));
            }
            case PICKUP_ALL -> {
                if (slot == null || carried.isEmpty() || slot.hasItem()) return;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = button == 0 ? 0 : slots.size() - 1; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += button == 0 ? 1 : -1) {
                        ItemStack s = slots.get(i).getItem();
                        if (ItemStack.isSameItemSameComponents(s, carried) && !s.isEmpty() && (pass == 1 || s.getCount() < s.getMaxStackSize())) {
                            carried.grow(s.split(carried.getMaxStackSize() - carried.getCount()).getCount());
                        }
                    }
                }
            }
            default -> { }
        }
    }

    /** Moves a slot's stack to the menu's other part (shift-click); what was moved, or empty. The game's menus each have their own. */
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * Puts as much of the stack as fits into slots start to end (from the end when reverse): onto stacks of the same item,
     * then into empty slots; whether any of it moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (pass == 0 && ItemStack.isSameItemSameComponents(in, stack) && !in.isEmpty()) {
                    int n = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                    in.grow(Math.max(n, 0));
                    stack.shrink(Math.max(n, 0));
                } else if (pass == 1 && in.isEmpty() && slot.mayPlace(stack)) slot.set(stack.split(stack.getCount()));
            }
        }
        return stack.getCount() != before;
    }

    /** A stack thrown out of the menu: it lies at the player's feet as an item entity of its world. */
    private static void drop(Player player, ItemStack stack) {
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity();
        item.setItem(stack);
        item.setPos(player.getX(), player.getY(), player.getZ());
        if (player.level() != null) player.level().entities.add(item);
    }

    /** Sends changed slots to the client; the single-player stand-in shares one inventory, so nothing is to send. */
    public void broadcastChanges() {}

    private int stateId;

    public int getStateId() { return stateId; }

    public int incrementStateId() { return stateId = stateId + 1 & 32767; }
}
