/*
 * Takes one wanted item out of a bundle held in the 36-slot player inventory and drops it into an
 * empty slot, using bundle selection packets and then two inventory clicks. It also lists every
 * item that the inventory's bundles hold. Inventory indexes are turned into inventory-menu slot
 * numbers before clicking, and when clicks are blocked the pull is deferred to a later tick.
 */
package com.brivezo.client.assist;

import com.brivezo.client.net.InventoryClicks;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundSelectBundleItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;

/** Pulls a wanted item out of a bundle in the inventory into a free inventory slot. */
final class BundlePull {
    private BundlePull() {}

    /**
     * Returns true only when the free slot ends up holding the item. It returns false when there
     * is no connection, another menu is open, the cursor holds something, no slot is empty, no
     * bundle holds the item, or clicks must wait.
     */
    static boolean pull(Minecraft mc, LocalPlayer player, Item item) {
        if (mc.gameMode == null || mc.getConnection() == null) return false;
        // Only from the plain inventory menu with nothing on the cursor.
        if (player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) return false;
        Inventory inv = player.getInventory();
        // Found before the scan, so it is an empty slot and can never be the bundle's own slot.
        int free = freeSlot(inv);
        if (free < 0) return false;
        // The first bundle in index order that holds the item is used, and later bundles are not
        // tried.
        for (int i = 0; i < 36; i++) {
            ItemStack bundle = inv.getItem(i);
            BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null) continue;
            int index = indexOf(contents, item);
            if (index < 0) continue;
            // Wait for a later tick when no inventory click may be sent now.
            if (!InventoryClicks.ready(player)) {
                PlaceExecutor.equipWaiting();
                return false;
            }
            int slot = menuSlot(i);
            // Clears the selection and then selects the matching entry, each time on both the
            // local stack and the server, so both agree on which entry the right click takes.
            select(mc, bundle, slot, -1);
            select(mc, bundle, slot, index);
            int menu = player.inventoryMenu.containerId;
            // The right click on the bundle takes the selected entry onto the cursor, and the left
            // click then drops it on the free slot.
            InventoryClicks.click(mc, player, menu, slot, 1, ContainerInput.PICKUP);
            InventoryClicks.click(mc, player, menu, menuSlot(free), 0, ContainerInput.PICKUP);
            return inv.getItem(free).getItem() == item;
        }
        return false;
    }

    private static void select(Minecraft mc, ItemStack bundle, int slot, int index) {
        BundleItem.toggleSelectedItem(bundle, index);
        mc.getConnection().send(new ServerboundSelectBundleItemPacket(slot, index));
    }

    /** Adds every item held in the inventory's bundles, entries already in the map winning a clash. */
    static void addContents(Inventory inv, Map<Item, ItemStack> carried) {
        for (int i = 0; i < 36; i++) {
            BundleContents contents = inv.getItem(i).get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null) continue;
            // putIfAbsent also makes the first bundle entry of an item win over later ones; the
            // value stored is a fresh stack created from the entry.
            for (ItemStackTemplate t : contents.items()) carried.putIfAbsent(t.item().value(), t.create());
        }
    }

    /**
     * Position of the first entry of the item in the bundle's list, or -1; when an item has
     * several entries, only the first counts.
     */
    private static int indexOf(BundleContents contents, Item item) {
        int n = 0;
        for (ItemStackTemplate t : contents.items()) {
            if (t.item().value() == item) return n;
            n++;
        }
        return -1;
    }

    /**
     * Main rows 9-35 are tried before hotbar slots 0-8, so the item lands outside the hotbar when
     * it can; returns -1 when every slot is full.
     */
    private static int freeSlot(Inventory inv) {
        for (int i = 9; i < 36; i++) if (inv.getItem(i).isEmpty()) return i;
        for (int i = 0; i < 9; i++) if (inv.getItem(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Hotbar indexes sit at 36-44 in the inventory menu and the rest keep their number: index 3
     * gives 39, index 20 stays 20.
     */
    private static int menuSlot(int index) {
        return index < 9 ? 36 + index : index;
    }
}
