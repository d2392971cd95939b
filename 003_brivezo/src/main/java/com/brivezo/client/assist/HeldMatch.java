package com.brivezo.client.assist;

import com.brivezo.client.net.InventoryClicks;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Items picked by predicate rather than by id.
 */
final class HeldMatch {
    private HeldMatch() {}

    /** Is something suitable and usable in the inventory? Always true in creative. */
    static boolean has(LocalPlayer player, Predicate<ItemStack> fits) {
        if (player.isCreative()) return true;
        Inventory inv = player.getInventory();
        // Slots 0-35 are hotbar and main inventory. Armour and offhand are not searched.
        for (int i = 0; i < 36; i++)
            if (fits.test(inv.getItem(i)) && HotbarSlots.usable(inv, i)) return true;
        return false;
    }

    /**
     * Something suitable in hand: the selected slot, then the hotbar, then for a creative player
     * the {@code creative} stack (nothing if it is empty), otherwise a swap up from the main
     * inventory.
     */
    static boolean equip(Minecraft mc, LocalPlayer player, Predicate<ItemStack> fits,
            ItemStack creative) {
        Inventory inv = player.getInventory();
        // A fitting selected item is kept, so the selection doesn't jump between equally good
        // slots.
        if (fits.test(inv.getSelectedItem()) && HotbarSlots.usable(inv, inv.getSelectedSlot()))
            return true;
        for (int s = 0; s < 9; s++) if (fits.test(inv.getItem(s)) && HotbarSlots.usable(inv, s)) {
            select(inv, s);
            return true;
        }
        // Creative never searches the main inventory. It takes the given stack or nothing.
        if (player.isCreative()) {
            if (creative.isEmpty()) return false;
            int slot = PlaceExecutor.takeSlot(player, 0);
            if (slot < 0) return false;
            ItemStack stack = creative.copy();
            inv.setItem(slot, stack);
            // Hotbar slot n is slot 36 + n in the player's inventory menu.
            mc.gameMode.handleCreativeModeItemAdd(stack, 36 + slot);
            PlaceExecutor.broughtUp(slot, stack.getItem());
            select(inv, slot);
            return true;
        }
        // Swap the first match up from the main inventory.
        for (int i = 9; i < 36; i++) if (fits.test(inv.getItem(i)) && HotbarSlots.usable(inv, i)) {
            int slot = PlaceExecutor.takeSlot(player, 12);
            if (slot < 0) return false;
            // Wait until inventory clicks may be sent.
            if (!InventoryClicks.ready(player)) {
                // Nothing is swapped this call. The caller sees false, the same as a missing item.
                PlaceExecutor.equipWaiting();
                return false;
            }
            InventoryClicks.swap(mc, player, i, slot);
            PlaceExecutor.broughtUp(slot, inv.getItem(slot)
                    .getItem());
            select(inv, slot);
            // True only if the selected slot now really holds a match after the swap.
            return fits.test(inv.getSelectedItem());
        }
        return false;
    }

    private static void select(Inventory inv, int slot) {
        inv.setSelectedSlot(slot);
    }
}
