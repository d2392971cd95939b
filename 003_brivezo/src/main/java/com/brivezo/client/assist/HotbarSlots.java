package com.brivezo.client.assist;

import com.brivezo.api.BuildprintProtection;
import com.brivezo.client.integration.SortedBridge;
import com.brivezo.client.net.InventoryClicks;
import com.telrario.common.platform.ModInfo;
import com.telrario.common.platform.Platform;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Hotbar roles: classifies hotbar slots for {@link HotbarPick} and
 * decides which inventory slots automation may use or move.
 */
public final class HotbarSlots {

    private HotbarSlots() {}

    /** What one hotbar slot holds, as seen by the slot picker. */
    static HotbarPick.Kind kind(ItemStack stack, int slot, Set<Item> buildItems) {
        // Checked first, so an empty slot reads as EMPTY whatever its protection.
        if (stack.isEmpty()) return HotbarPick.Kind.EMPTY;
        // Protected slots never rotate.
        if (!movable(slot)) return HotbarPick.Kind.KEEP;
        // Ahead of the name, food and weapon rules, so a stack PlaceExecutor claims stays BUILD
        // even when named.
        if (PlaceExecutor.ours(slot, stack)) return HotbarPick.Kind.BUILD;
        // Named stacks are kept instead of being reclaimed or selected.
        if (stack.has(DataComponents.CUSTOM_NAME)) return HotbarPick.Kind.KEEP;
        // Food and weapons are kept; tools are checked before blocks.
        if (stack.has(DataComponents.FOOD) || isWeapon(stack)) return HotbarPick.Kind.KEEP;
        // Before the build-item check: an item that is both a tool and a build item is TOOL.
        if (isTool(stack)) return HotbarPick.Kind.TOOL;
        if (buildItems.contains(stack.getItem())) return HotbarPick.Kind.BUILD;
        // Shulker boxes and ender chests are block items but stay KEEP.
        if (stack.getItem() instanceof BlockItem bi
                && !(bi.getBlock() instanceof ShulkerBoxBlock)
                && !(bi.getBlock() instanceof EnderChestBlock))
            return HotbarPick.Kind.BLOCK;
        return HotbarPick.Kind.KEEP;
    }

    /** Weapons, judged by item id; they are not build tools. */
    static boolean isWeapon(ItemStack stack) {
        // Only the path is compared, so an item from any namespace ending in "_sword" counts.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return id.endsWith("_sword")
                || id.endsWith("_spear")
                || id.equals("mace")
                || id.equals("trident")
                || id.equals("bow")
                || id.equals("crossbow")
                || id.equals("shield");
    }

    /** Non-weapon items with a Tool component, plus flint and steel,
     *  brushes and shears. */
    static boolean isTool(ItemStack stack) {
        // A weapon carrying a Tool component is still not a tool.
        if (isWeapon(stack)) return false;
        if (stack.has(DataComponents.TOOL)) return true;
        Item item = stack.getItem();
        return item instanceof FlintAndSteelItem
                || item instanceof BrushItem
                || item instanceof ShearsItem;
    }

    /**
     * Whether automation may use the stack in {@code slot}: empty or
     * out-of-range slots are usable, slots protected through
     * {@link BuildprintProtection} are not, hotbar slots are otherwise
     * usable, and main-inventory slots are usable unless Sorted keeps them.
     */
    public static boolean usable(Inventory inv, int slot) {
        ItemStack stack = inv.getItem(slot);
        if (stack.isEmpty() || slot < 0 || slot >= 36) return true;
        if (BuildprintProtection.keeps(slot)) return false;
        // Hotbar slots skip the Sorted check here, though movable still applies it to them.
        if (slot < 9) return true;
        return !SortedBridge.keeps(slot);
    }

    /** Whether automation may move the stack in {@code slot}. */
    public static boolean movable(int slot) {
        return slot >= 0
                && slot < 36
                && !BuildprintProtection.keeps(slot)
                && !SortedBridge.keeps(slot);
    }

    /** Display name of the provider keeping every slot that holds
     *  {@code item}, or null when some such slot is usable. */
    public static String keeper(Inventory inv, Item item) {
        // Holds the keeper of the first kept slot in index order.
        String who = null;
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).getItem() != item) continue;
            // One usable slot is enough.
            if (usable(inv, i)) return null;
            if (who == null) who = keeperName(i);
        }
        return who;
    }

    private static String keeperName(int slot) {
        String owner = BuildprintProtection.keeper(slot);
        // A kept slot with no protection owner is taken to be kept by Sorted.
        if (owner == null) return "Sorted";
        // Falls back to the raw owner id when no mod has that id.
        return Platform.mod(owner).map(ModInfo::name).orElse(owner);
    }

    /**
     * Chooses a hotbar slot for a tool: an empty slot, else a tool
     * slot; -1 when none is available.
     */
    public static int forTool(LocalPlayer player) {
        Inventory inv = player.getInventory();
        HotbarPick.Kind[] kinds = new HotbarPick.Kind[9];
        long[] idle = new long[9];
        for (int s = 0; s < kinds.length; s++) {
            kinds[s] = kind(inv.getItem(s), s, PlaceExecutor.buildItems());
            // All idle times equal, so among tool slots the lowest index wins.
            idle[s] = 0L;
        }
        // chooseForTool never returns WAIT; this maps NONE (-2) to -1, so callers see only a slot
        // or -1.
        return Math.max(HotbarPick.chooseForTool(kinds, idle), -1);
    }

    /** Chooses the hotbar slot for the stack in {@code from}: the tool
     *  slot for a tool, else the placement slot. */
    public static int forStack(LocalPlayer player, int from) {
        ItemStack stack = player.getInventory().getItem(from);
        return isTool(stack) ? forTool(player) : PlaceExecutor.takeSlot(player, 12);
    }

    /**
     * Puts the stack in {@code from} in hand. A hotbar source is
     * selected in place; a main-inventory stack is swapped into a
     * chosen hotbar slot first. Returns the selected slot, or -1.
     */
    public static int hold(Minecraft mc, LocalPlayer player, int from) {
        Inventory inv = player.getInventory();
        // A hotbar source needs no inventory click, only selection.
        if (from < 9) { select(inv, from); return from; }
        int into = forStack(player, from);
        // Both early returns happen before the swap, so nothing is moved on -1.
        if (into < 0) return -1;
        if (!InventoryClicks.ready(player)) return -1;
        InventoryClicks.swap(mc, player, from, into);
        // Selected only after the swap, so the hand ends on the moved stack.
        select(inv, into);
        return into;
    }

    /** Selects the hotbar slot {@code slot}. */
    public static void select(Inventory inv, int slot) {
        inv.setSelectedSlot(slot);
    }
}
