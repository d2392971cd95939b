package com.brivezo.client.carried;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/** Takes from and puts into carried shulker boxes in singleplayer, by running the change on the integrated server. */
final class LocalTake {
    private LocalTake() {}

    /** Whether a singleplayer server is running and the player is there. */
    static boolean available(Minecraft mc) {
        return mc.getSingleplayerServer() != null && mc.player != null;
    }

    /** Schedules the take on the integrated server; false when there is none. */
    static boolean take(Minecraft mc, int index, Item item) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return false;
        UUID id = mc.player.getUUID();
        // The player is looked up by UUID when the task runs on the server thread, and nothing
        // happens if they have left. True means scheduled, not moved.
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) move(sp, index, item);
        });
        return true;
    }

    /** Moves up to one stack of the item from the shulker box at the slot into the inventory; returns the count moved. */
    static int move(ServerPlayer sp, int index, Item item) {
        // Only acts while no other menu is open and the player isn't a spectator.
        if (sp.containerMenu != sp.inventoryMenu || sp.isSpectator()) return 0;
        Inventory inv = sp.getInventory();
        ItemStack box = inv.getItem(index);
        // A stack of several boxes would share one container component, so only a single box is
        // changed.
        if (!(box.getItem() instanceof BlockItem bi) || !(bi.getBlock() instanceof ShulkerBoxBlock) || box.getCount() != 1) return 0;
        ItemContainerContents contents = box.get(DataComponents.CONTAINER);
        if (contents == null) return 0;
        NonNullList<ItemStack> stacks = NonNullList.withSize(LocalTake.BOX_SIZE, ItemStack.EMPTY);
        contents.copyInto(stacks);
        ItemStack first = null;
        // The first slot holding the item by type decides the exact components taken.
        for (ItemStack s : stacks) if (s.getItem() == item) { first = s; break; }
        if (first == null) return 0;
        // only stacks matching the first one found, components included, are taken
        ItemStack want = first.copyWithCount(1);
        int room = want.getMaxStackSize();
        // target: a matching stack with room, else an empty main slot, else an empty hotbar slot
        int to = -1;
        // Order: a partial matching stack anywhere in 0-35, then an empty main slot, then an empty
        // hotbar slot.
        for (int i = 0; i < 36 && to < 0; i++) { ItemStack s = inv.getItem(i); if (ItemStack.isSameItemSameComponents(s, want) && s.getCount() < s.getMaxStackSize()) to = i; }
        for (int i = 9; i < 36 && to < 0; i++) if (inv.getItem(i).isEmpty()) to = i;
        for (int i = 0; i < 9 && to < 0; i++) if (inv.getItem(i).isEmpty()) to = i;
        if (to < 0) return 0;
        ItemStack there = inv.getItem(to);
        // Example: max stack 64 with 40 already at the target leaves room for 24.
        room -= there.getCount();
        int moved = 0;
        for (int i = 0; i < stacks.size() && room > 0; i++) {
            ItemStack s = stacks.get(i);
            if (!ItemStack.isSameItemSameComponents(s, want)) continue;
            int n = Math.min(room, s.getCount());
            s.shrink(n);
            room -= n;
            moved += n;
        }
        if (moved == 0) return 0;
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stacks));
        // The target is replaced with a new stack rather than grown in place.
        inv.setItem(to, there.isEmpty() ? want.copyWithCount(moved) : there.copyWithCount(there.getCount() + moved));
        // Sends the changed slots to the client.
        sp.inventoryMenu.broadcastChanges();
        return moved;
    }

    /** Schedules putting the given slots into the box on the integrated server; false when there is none or no slots are given. */
    static boolean put(Minecraft mc, int index, List<Integer> slots) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null || slots.isEmpty()) return false;
        UUID id = mc.player.getUUID();
        // Copied so that changes to the caller's list after scheduling don't reach the task.
        List<Integer> froms = List.copyOf(slots);
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) putIn(sp, index, froms);
        });
        return true;
    }

    /** Moves the stacks from the given slots into the shulker box at the slot; returns the count moved. */
    static int putIn(ServerPlayer sp, int index, List<Integer> froms) {
        if (sp.containerMenu != sp.inventoryMenu || sp.isSpectator()) return 0;
        Inventory inv = sp.getInventory();
        ItemStack box = inv.getItem(index);
        if (!(box.getItem() instanceof BlockItem bi) || !(bi.getBlock() instanceof ShulkerBoxBlock) || box.getCount() != 1) return 0;
        ItemContainerContents contents = box.get(DataComponents.CONTAINER);
        NonNullList<ItemStack> stacks = NonNullList.withSize(LocalTake.BOX_SIZE, ItemStack.EMPTY);
        if (contents != null) contents.copyInto(stacks);
        int moved = 0;
        for (int slot : froms) {
            // The box's own slot and indices outside 0-35 are ignored.
            if (slot == index || slot < 0 || slot >= 36) continue;
            ItemStack s = inv.getItem(slot);
            // Items that refuse to go inside container items, such as shulker boxes, stay where
            // they are.
            if (s.isEmpty() || !s.getItem().canFitInsideContainerItems()) continue;
            int before = s.getCount();
            // fill matching stacks first, then empty slots
            for (int i = 0; i < LocalTake.BOX_SIZE && !s.isEmpty(); i++) {
                ItemStack d = stacks.get(i);
                if (!ItemStack.isSameItemSameComponents(d, s)) continue;
                // n is 0 when the box stack is already full.
                int n = Math.min(d.getMaxStackSize() - d.getCount(), s.getCount());
                if (n > 0) { d.grow(n); s.shrink(n); }
            }
            for (int i = 0; i < LocalTake.BOX_SIZE && !s.isEmpty(); i++) {
                if (!stacks.get(i).isEmpty()) continue;
                // Copied because s is emptied on the next line.
                stacks.set(i, s.copy());
                s.setCount(0);
            }
            moved += before - s.getCount();
            // A stack that only partly fit keeps its remainder in the slot.
            inv.setItem(slot, s.isEmpty() ? ItemStack.EMPTY : s);
        }
        // When nothing moved, the box component is left untouched.
        if (moved == 0) return 0;
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stacks));
        sp.inventoryMenu.broadcastChanges();
        return moved;
    }

    private static final int BOX_SIZE = 27;
}
