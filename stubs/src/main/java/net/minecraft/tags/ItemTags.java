// Stand-in for the game's item tag keys.
package net.minecraft.tags;

import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> SWORDS = create("swords");

    static {
        // each holds the tools the game lists for its material (tools.txt beside Tool, from minecraft-data); the swords
        // are the tools that mine the blocks swords mine at once
        Map.of(AXES, "mineable/axe", HOES, "mineable/hoe", SHOVELS, "mineable/shovel", PICKAXES, "mineable/pickaxe", SWORDS, "sword_instantly_mines").forEach((tag, material) -> {
            for (String id : net.minecraft.world.item.component.Tool.toolsFor(material)) {
                net.minecraft.core.registries.BuiltInRegistries.ITEM.get(Identifier.withDefaultNamespace(id)).ifPresent(holder -> holder.bindTag(tag));
            }
        });
    }

    private ItemTags() {}

    private static TagKey<Item> create(String id) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id)); }
}
