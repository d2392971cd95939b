package com.brivezo.schematic.compare;

import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Reads the item entries of a crafter block entity's NBT. A crafter stores its
 * contents as the same slot/stack list as a chest, so this uses the shared
 * container parser.
 */
public final class CrafterContents {

    private static final String CRAFTER_ID = "minecraft:crafter";
    private static final int SLOTS = 9;

    private CrafterContents() {
    }

    /** One slot the crafter is meant to hold. */
    public record Entry(int slot, ItemStack stack) {
    }

    /**
     * The wanted contents of a crafter block entity, or an empty list when the
     * NBT is not a crafter. A disabled slot is reported with whatever it held.
     */
    public static List<Entry> read(CompoundTag nbt, RegistryAccess registries) {
        // Only the NBT "id" is checked; a missing id is not a crafter.
        if (!isCrafter(nbt)) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>();
        // Slots outside 0..8 and empty stacks are dropped. Disabled slots are not filtered out.
        for (ItemStackWithSlot entry : ContainerContents.items(nbt, registries, SLOTS)) {
            out.add(new Entry(entry.slot(), entry.stack()));
        }
        return out;
    }

    /** Whether the NBT belongs to a crafter. */
    public static boolean isCrafter(CompoundTag nbt) {
        return CRAFTER_ID.equals(Nbt.getString(nbt, "id").orElse(null));
    }
}
