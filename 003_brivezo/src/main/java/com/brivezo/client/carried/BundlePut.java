package com.brivezo.client.carried;

import com.brivezo.client.net.InventoryClicks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;

/**
 * Puts loose stacks into bundles in the inventory that already hold the same item, through
 * clicks in the player's own inventory menu.
 */
final class BundlePut {

    private BundlePut() {}

    /**
     * Moves loose stacks chosen by {@link PutPlan#away} into matching bundles. Does nothing unless
     * the player's inventory menu is open with an empty cursor. Returns the stacks actually moved.
     */
    static int putAway(Minecraft mc, LocalPlayer player, List<PutPlan.Loose> pack, int free) {
        // The clicks assume slots of the player's own menu and an empty cursor. In any other menu
        // they would touch another container.
        if (mc.gameMode == null || player.containerMenu != player.inventoryMenu
                || !player.inventoryMenu.getCarried().isEmpty()) {
            return 0;
        }
        Inventory inv = player.getInventory();

        Set<String> held = new HashSet<>();
        // This gathers the item ids held by any bundle in slots 0-35. With none, nothing can be
        // put away.
        for (int i = 0; i < 36; i++) held.addAll(items(inv.getItem(i)));
        if (held.isEmpty()) return 0;

        List<PutPlan.Loose> fits = new ArrayList<>();
        for (PutPlan.Loose l : pack) if (held.contains(l.item())) fits.add(l);

        int menu = player.inventoryMenu.containerId;
        int moved = 0;
        for (int slot : PutPlan.away(fits, free, 6, held)) {
            ItemStack stack = inv.getItem(slot);
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            int bundle = bundleWith(inv, id);
            // The stack is skipped if no bundle holds its item anymore.
            if (bundle < 0) continue;
            int before = stack.getCount();
            // The first click picks the stack up, and the second clicks the bundle with it in the
            // cursor.
            mc.gameMode.handleContainerInput(menu, menuSlot(slot), 0, ContainerInput.PICKUP, player);
            mc.gameMode.handleContainerInput(menu, menuSlot(bundle), 0, ContainerInput.PICKUP, player);
            // Whatever the bundle did not take goes back to its slot.
            if (!player.inventoryMenu.getCarried().isEmpty()) {
                mc.gameMode.handleContainerInput(menu, menuSlot(slot), 0, ContainerInput.PICKUP, player);
            }
            // The stack counts as moved if its slot emptied or shrank, even partly.
            if (inv.getItem(slot).getCount() < before || inv.getItem(slot).isEmpty()) moved++;
        }
        if (moved > 0) InventoryClicks.sent(player);
        return moved;
    }

    /** Whether any bundle in the inventory already holds this item. */
    static boolean holds(Inventory inv, String id) {
        return bundleWith(inv, id) >= 0;
    }

    private static int bundleWith(Inventory inv, String id) {
        for (int i = 0; i < 36; i++) {
            if (items(inv.getItem(i)).contains(id)) return i;
        }
        return -1;
    }

    private static Set<String> items(ItemStack stack) {
        // Stacks without bundle contents give no ids.
        BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents == null) return Set.of();
        Set<String> out = new HashSet<>();
        for (ItemStackTemplate t : contents.items()) {
            out.add(BuiltInRegistries.ITEM.getKey(t.item().value()).toString());
        }
        return out;
    }

    /** Inventory index to player-menu slot id. */
    private static int menuSlot(int index) {
        // Hotbar indexes 0-8 sit at menu slots 36-44, and indexes 9-35 keep their number. For
        // example, index 3 maps to slot 39.
        return index < 9 ? 36 + index : index;
    }
}
