// Stand-in for the game's container slot entry: a slot number and its stack, with its NBT codec ({Slot:0b,id:"…",count:1}).
package net.minecraft.world;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = Codec.of(NbtOps.INSTANCE, (ops, tag) -> {
        CompoundTag c = (CompoundTag) tag;
        Identifier id = Identifier.tryParse(c.getStringOr("id", ""));
        // An unknown or unparsable id gives null here, where the game's codec reports a decode
        // error.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return null;
        return new ItemStackWithSlot(c.getByteOr("Slot", (byte) 0) & 255,
            new ItemStack(BuiltInRegistries.ITEM.getValue(id), c.getIntOr("count", 1)));
    }, (ops, entry) -> {
        CompoundTag c = new CompoundTag();
        c.putByte("Slot", (byte) entry.slot);
        // Only id and count are written; the game's stack codec also writes the stack's
        // components.
        c.putString("id", BuiltInRegistries.ITEM.getKey(entry.stack.getItem()).toString());
        c.putInt("count", entry.stack.getCount());
        return (Tag) c;
    });

    public boolean isValidInContainer(int size) { return slot >= 0 && slot < size; }
}
