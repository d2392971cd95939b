package com.brivezo.client.carried;

import com.brivezo.client.assist.HotbarSlots;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/** Reads the shulker boxes and backpacks carried in a player's inventory. */
final class CarriedStores {
    private CarriedStores() {}

    /** The inventory slots that are looked at. */
    static final int SLOTS = 36;

    private static final int SHULKER_SIZE = 27;

    /** Backpack mods whose contents are stored in the container component. */
    private static final Set<String> CONTAINER_BACKPACKS = Set.of("bagofholding", "nemos_backpacks");

    /** Traveler's Backpack's contents component, looked up by id in the registry. */
    private static final Identifier TRAVELERS_CONTENTS = Identifier.parse("travelersbackpack:backpack_container");

    /** Backpack mods whose contents cannot be read; listed without contents. */
    private static final Set<String> HIDDEN_BACKPACKS = Set.of("sophisticatedbackpacks", "packedup", "inmis");

    /** The carried boxes in the usable slots of the given inventory. */
    static List<PullPlan.Store> read(Inventory inv) {
        List<PullPlan.Store> res = new ArrayList<>();
        // Indices 0-8 are the hotbar and 9-35 the main inventory. Armor and offhand are not read.
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!HotbarSlots.usable(inv, slot)) continue;
            PullPlan.Store st = read(slot, inv.getItem(slot));
            if (st != null) res.add(st);
        }
        return res;
    }

    /** One stack read as a carried box, or null when it is not one. */
    static PullPlan.Store read(int slot, ItemStack stack) {
        if (stack.isEmpty()) return null;
        Item item = stack.getItem();
        if (item instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock) {
            // The boolean argument is true wherever contents are read and false only for the
            // hidden kinds. A shulker with no container component is still listed, with no
            // entries.
            return new PullPlan.Store(slot, PullPlan.Kind.SHULKER, "minecraft", true, entries(stack.get(DataComponents.CONTAINER), SHULKER_SIZE));
        }
        String mod = BuiltInRegistries.ITEM.getKey(item).getNamespace();
        if (CONTAINER_BACKPACKS.contains(mod)) {
            ItemContainerContents c = stack.get(DataComponents.CONTAINER);
            // Unlike a shulker, a backpack of these mods without the component is not listed at
            // all.
            return c == null ? null : new PullPlan.Store(slot, PullPlan.Kind.BACKPACK, mod, true, entries(c, 256));
        }
        if (mod.equals("travelersbackpack")) {
            ItemContainerContents c = travelersContents(stack);
            // When its contents can't be read it is not listed, since it is not among the hidden
            // kinds.
            if (c != null) return new PullPlan.Store(slot, PullPlan.Kind.BACKPACK, mod, true, entries(c, 256));
        }
        // Only single backpacks are listed. Stacked ones are skipped.
        if (HIDDEN_BACKPACKS.contains(mod) && stack.getCount() == 1) {
            return new PullPlan.Store(slot, PullPlan.Kind.BACKPACK, mod, false, List.of());
        }
        return null;
    }

    /** The non-empty stacks of the contents, by slot. */
    private static List<PullPlan.Entry> entries(ItemContainerContents contents, int size) {
        if (contents == null) return List.of();
        NonNullList<ItemStack> stacks = NonNullList.withSize(size, ItemStack.EMPTY);
        contents.copyInto(stacks);
        List<PullPlan.Entry> res = new ArrayList<>();
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack st = stacks.get(i);
            // Entry indices are positions within the contents, gaps included.
            if (!st.isEmpty()) res.add(new PullPlan.Entry(i, BuiltInRegistries.ITEM.getKey(st.getItem()).toString(), st.getCount()));
        }
        return res;
    }

    /** Traveler's Backpack's contents, or null when the component is not registered or not of the expected type. */
    private static ItemContainerContents travelersContents(ItemStack stack) {
        // Looked up on every call. When the type isn't registered, or holds another value type,
        // the stack isn't read this way.
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(TRAVELERS_CONTENTS).orElse(null);
        if (type == null) return null;
        Object value = stack.get(type);
        return value instanceof ItemContainerContents c ? c : null;
    }

    /** Adds a one-item stack for every item held in a carried box that is not there yet. */
    static void addContents(Inventory inv, Map<Item, ItemStack> from) {
        for (PullPlan.Store mag : read(inv)) for (PullPlan.Entry e : mag.contents())
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(e.item())).ifPresent((it) -> from.putIfAbsent(it, new ItemStack(it)));
    }
}
