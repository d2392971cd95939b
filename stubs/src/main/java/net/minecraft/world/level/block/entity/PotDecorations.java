// Stand-in for the game's decorated pot sherds (back, left, right, front), saved as a list of four item ids.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public record PotDecorations(Optional<Item> back, Optional<Item> left, Optional<Item> right, Optional<Item> front) {
    public static final PotDecorations EMPTY = new PotDecorations(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

    public static final Codec<PotDecorations> CODEC = Codec.of(NbtOps.INSTANCE, (ops, tag) -> {
        // A tag that is not a list decodes to null here, while the game's codec, which reads a
        // list of item ids, reports an error instead.
        if (!(tag instanceof ListTag list)) return null;
        List<Optional<Item>> faces = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String id = i < list.size() ? list.get(i).asString().orElse("minecraft:brick") : "minecraft:brick";
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
            faces.add(id.equals("minecraft:brick") || item == Items.AIR ? Optional.empty() : Optional.of(item));
        }
        return new PotDecorations(faces.get(0), faces.get(1), faces.get(2), faces.get(3));
    }, (ops, pot) -> {
        ListTag list = new ListTag();
        for (Optional<Item> face : List.of(pot.back, pot.left, pot.right, pot.front)) {
            list.add(StringTag.valueOf(face.map(i -> BuiltInRegistries.ITEM.getKey(i).toString()).orElse("minecraft:brick")));
        }
        return (Tag) list;
    });
}
