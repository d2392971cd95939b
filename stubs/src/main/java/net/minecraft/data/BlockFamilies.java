// Stand-in for the game's block family table: built from the registered blocks by their ids
// (a base "x" or "x_planks" with "x_stairs", "x_slab", …); planks families are crafted, others also cut.
package net.minecraft.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockFamilies {
    private BlockFamilies() {}

    public static Stream<BlockFamily> getAllFamilies() {
        Map<Block, BlockFamily> families = new LinkedHashMap<>();
        for (Identifier id : new ArrayList<>(BuiltInRegistries.BLOCK.keySet())) {
            for (BlockFamily.Variant v : BlockFamily.Variant.values()) {
                String suffix = "_" + v.name().toLowerCase(java.util.Locale.ROOT);
                if (!id.getPath().endsWith(suffix)) continue;
                String stem = id.getPath().substring(0, id.getPath().length() - suffix.length());
                Block base = null;
                // The game lists families by hand; here the base is the first existing
                // stem_planks, stem or stem+s: oak_stairs joins oak_planks, stone_brick_slab joins
                // stone_bricks.
                for (String b : List.of(stem + "_planks", stem, stem + "s")) {
                    Identifier bid = Identifier.fromNamespaceAndPath(id.getNamespace(), b);
                    if (!b.equals(id.getPath()) && BuiltInRegistries.BLOCK.containsKey(bid)) {
                        base = BuiltInRegistries.BLOCK.getValue(bid);
                        break;
                    }
                }
                if (base == null) continue;
                boolean planks = BuiltInRegistries.BLOCK.getKey(base).getPath().endsWith("_planks");
                families.computeIfAbsent(base, k -> new BlockFamily(k, !planks)).add(v, BuiltInRegistries.BLOCK.getValue(id));
                break;
            }
        }
        return families.values().stream();
    }
}
