package com.telrario.common.ui;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

/** Item stacks and names for block and item ids, for drawing them as icons. */
public final class BlockIcons {
    private BlockIcons() {}

    /** The item under this id, or {@link ItemStack#EMPTY} for an unknown id or air. */
    public static ItemStack itemStack(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        return id == null ? ItemStack.EMPTY : stackOf(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR));
    }

    /** The item of the block under this id, else the item under it; {@link ItemStack#EMPTY} for a block without one or an unknown id. */
    public static ItemStack stackFor(String blockId) {
        Identifier id = Identifier.tryParse(blockId);
        if (id == null) return ItemStack.EMPTY;
        return BuiltInRegistries.BLOCK.getOptional(id).map(b -> stackOf(b.asItem())).orElseGet(() -> itemStack(blockId));
    }

    /** As {@link #stackFor(String)}, carrying the block entity's data that shows on the item (a head's owner). */
    public static ItemStack stackFor(String id, CompoundTag nbt, RegistryAccess access) {
        ItemStack stack = stackFor(id);
        if (stack.isEmpty() || nbt == null) return stack;
        ItemStack out = stack.copy();
        profile(nbt).ifPresent(p -> out.set(DataComponents.PROFILE, p));
        return out;
    }

    /** A head's owner: a name, or a compound with a name and an int-array id. */
    private static Optional<ResolvableProfile> profile(CompoundTag nbt) {
        Optional<String> plain = nbt.getString("profile");
        if (plain.isPresent()) return Optional.of(new ResolvableProfile(plain, Optional.empty()));
        return nbt.getCompound("profile").map(p -> new ResolvableProfile(p.getString("name"),
                p.getIntArray("id").filter(a -> a.length == 4).map(BlockIcons::uuid)));
    }

    private static UUID uuid(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** The name in the player's language: the item's, else the block's, else the id itself. */
    public static String displayName(String id) {
        return displayName(id, stackFor(id).isEmpty() ? itemStack(id) : stackFor(id));
    }

    public static String displayName(String id, ItemStack stack) {
        if (stack != null && !stack.isEmpty()) return stack.getHoverName().getString();
        Identifier key = Identifier.tryParse(id);
        if (key == null) return id;
        return BuiltInRegistries.BLOCK.getOptional(key).map(b -> b.getName().getString()).orElse(id);
    }

    /** Whether the items can be drawn yet. */
    public static boolean itemsReady() {
        return VanillaCalls.itemsReady();
    }

    private static ItemStack stackOf(Item item) {
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }
}
