package com.brivezo.client.assist;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Fills slots of an open container from the player's inventory with clicks. */
public final class ContainerFiller {
    /** Click budget for one pass. */
    public static final int CLICK_BUDGET = 192;

    private ContainerFiller() {}

    /**
     * Moves {@code add} into the target container slot from the player's inventory,
     * only when the slot is empty or already holds the same item. Never takes out
     * what's already there. Returns clicks left.
     */
    public static int fill(Minecraft mc, LocalPlayer player, AbstractContainerMenu menu,
                            int target, ItemStack add, int budget) {
        // target is a menu slot index, and each click costs one from budget. A skipped slot
        // returns budget unchanged.
        Slot slot = menu.getSlot(target);
        ItemStack cur = slot.getItem();
        // Topping up only: a different stack already in the slot is left untouched, not swapped.
        if (!cur.isEmpty() && !ItemStack.isSameItemSameComponents(cur, add)) return budget;
        // The clicks carry items on the cursor, so it has to start empty.
        if (!slot.mayPlace(add) || !menu.getCarried().isEmpty()) return budget;
        // The count is what is there plus what is added, so 10 already there and 5 to add gives a
        // stack of 15.
        if (player.isCreative()) {
            // Creative: plant the whole resulting stack on the hotbar and swap it in.
            return fillCreative(mc, player, menu.containerId, target,
                    add.copyWithCount(cur.getCount() + add.getCount()), budget);
        }
        int containerId = menu.containerId;
        int left = add.getCount();
        while (left > 0 && budget > 1) {
            int src = pick(menu, add);
            if (src < 0) break;
            // Read before the pickup moves the stack onto the cursor.
            int have = menu.getSlot(src).getItem().getCount();
            click(mc, player, containerId, src, 0, ContainerInput.PICKUP);
            budget--;
            if (have <= left) {
                // The whole source stack is wanted: drop all of it on the target.
                click(mc, player, containerId, target, 0, ContainerInput.PICKUP);
                budget--;
                left -= have;
            } else {
                // Only part is wanted: place one at a time, keeping a click to put the rest back.
                int deposit = Math.min(left, budget - 1);
                for (int i = 0; i < deposit; i++) {
                    click(mc, player, containerId, target, 1, ContainerInput.PICKUP);
                }
                budget -= deposit;
                left -= deposit;
                // With no click to spare for a deposit, left is zeroed so the loop ends after the
                // return click.
                if (deposit == 0) left = 0;
            }
            // Return anything still held to the source; stop if that didn't clear the cursor.
            if (menu.getCarried().isEmpty()) continue;
            click(mc, player, containerId, src, 0, ContainerInput.PICKUP);
            budget--;
            // Stops rather than carry on with items still on the cursor.
            if (!menu.getCarried().isEmpty()) break;
        }
        return budget;
    }

    /** Slot of a player-inventory stack matching {@code want}, or -1. */
    private static int pick(AbstractContainerMenu menu, ItemStack want) {
        // Only player-inventory slots whose container slot HotbarSlots.movable allows count, and
        // the first match in menu order wins.
        for (Slot slot : menu.slots) {
            if (!(slot.container instanceof Inventory) || !HotbarSlots.movable(slot.getContainerSlot())) continue;
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, want)) return slot.index;
        }
        return -1;
    }

    /**
     * Puts {@code want} on the selected hotbar slot, SWAPs it into the target, then
     * restores that hotbar slot. Costs one click.
     */
    private static int fillCreative(Minecraft mc, LocalPlayer player, int containerId,
                                     int target, ItemStack want, int budget) {
        Inventory inv = player.getInventory();
        int hotbar = inv.getSelectedSlot();
        // Copied before being overwritten so the slot gets its original item back.
        ItemStack prev = inv.getItem(hotbar).copy();
        ItemStack stack = want.copy();
        inv.setItem(hotbar, stack);
        // 36 + hotbar is that hotbar slot's number in the inventory menu.
        mc.gameMode.handleCreativeModeItemAdd(stack, 36 + hotbar);
        // With SWAP, the button is the hotbar index whose stack trades places with the target.
        click(mc, player, containerId, target, hotbar, ContainerInput.SWAP);
        inv.setItem(hotbar, prev);
        mc.gameMode.handleCreativeModeItemAdd(prev, 36 + hotbar);
        return budget - 1;
    }

    private static void click(Minecraft mc, LocalPlayer player, int containerId, int slot,
                              int button, ContainerInput input) {
        mc.gameMode.handleContainerInput(containerId, slot, button, input, player);
    }
}
