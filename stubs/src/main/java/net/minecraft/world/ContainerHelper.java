// Stand-in for the game's container item saving: the non-empty stacks as an "Items" list of {Slot, id, count}.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {}

    /** Writes the list unless it is empty and {@code alsoWhenEmpty} is false. */
    public static void saveAllItems(ValueOutput out, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) list.add(ItemStackWithSlot.CODEC.encodeStart(NbtOps.INSTANCE, new ItemStackWithSlot(i, s)).getOrThrow());
        }
        if (!list.isEmpty() || alsoWhenEmpty) out.store("Items", list);
    }
}
