package com.brivezo.client.materials;

import com.brivezo.schematic.compare.RawMaterials;
import com.brivezo.schematic.compare.RecipeRatios;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Turns vanilla recipe-book entries into {@link RecipeRatios.Option}s.
 *
 * <p>All three are static and add nothing for a recipe whose product is
 * not a block, or whose ingredient lists more than {@link #MAX_ANY}
 * alternatives.
 */
final class RecipeShapes {

    /** Most alternatives one ingredient may list before the recipe is skipped. */
    private static final int MAX_ANY = 64;

    private RecipeShapes() {}

    /** One option per block input of a stonecutter recipe. */
    static void cutting(ItemStack result, List<ItemStack> inputs,
                        String source, List<RecipeRatios.Option> out) {
        // A stack that is not a block yields no options at all, whatever the inputs.
        String product = blockOf(result);
        if (product == null) return;
        for (ItemStack in : inputs) {
            String from = blockOf(in);
            if (from == null) continue;
            // The input count is floored at 1, so an option never asks for zero of its source. The
            // output count is passed on unchanged.
            out.add(new RecipeRatios.Option(product, from,
                    Math.max(1, in.getCount()), result.getCount(),
                    RawMaterials.Via.STONECUTTER, source));
        }
    }

    /**
     * A crafting recipe with a block product. Slots listing the same
     * alternatives are grouped; the largest group leads and the rest go
     * along as extra parts.
     */
    static void crafting(ItemStack result, List<List<ItemStack>> ingredients,
                         String source, List<RecipeRatios.Option> out) {
        String product = blockOf(result);
        if (product == null) return;
        // The map keeps groups in first-seen order. Together with the stable sort below, ties
        // leave the earliest slot's group leading.
        Map<List<String>, Integer> groups = new LinkedHashMap<>();
        // This stays null until the first counted slot. After that it holds the block alternatives
        // shared by every counted slot.
        Set<String> common = null;
        boolean items = false;
        int slots = 0;
        for (List<ItemStack> opts : ingredients) {
            // Empty grid slots are neither counted nor grouped.
            if (opts.isEmpty()) continue;
            slots++;
            Set<String> ids = new LinkedHashSet<>();
            Set<String> blocks = new HashSet<>();
            for (ItemStack st : opts) {
                if (st.isEmpty()) continue;
                String b = blockOf(st);
                // A non-block alternative is kept under its item id, so it still tells groups
                // apart.
                ids.add(b != null ? b : BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                if (b != null) blocks.add(b);
            }
            // No usable alternatives, or too many of them: skip the recipe.
            if (ids.isEmpty() || ids.size() > MAX_ANY) return;
            // The key is the ordered list, so slots group only when their alternatives come in the
            // same order after oakFirst.
            groups.merge(oakFirst(ids), 1, Integer::sum);
            // A slot with no block alternative at all marks the option as needing items.
            if (blocks.isEmpty()) items = true;
            // The first slot's set is fresh for this slot. It becomes the shared set and is then
            // narrowed in place.
            if (common == null) common = blocks;
            else common.retainAll(blocks);
        }
        if (slots == 0) return;
        // Example: slots {oak_log, oak_wood} and {oak_log} leave common = {oak_log}. That gives
        // one option of 2 oak_log.
        boolean any = groups.keySet().stream().anyMatch(g -> g.size() > 1);
        // Every slot accepts one and the same block: count all slots as that block.
        if (any && common != null && common.size() == 1) {
            out.add(new RecipeRatios.Option(product, common.iterator().next(),
                    slots, result.getCount(), RawMaterials.Via.CRAFTING, source));
            return;
        }
        List<Map.Entry<List<String>, Integer>> parts = new ArrayList<>(groups.entrySet());
        // Groups are ordered largest count first.
        parts.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        List<RawMaterials.Part> also = new ArrayList<>();
        for (int i = 1; i < parts.size(); i++) {
            also.add(part(parts.get(i).getKey(), parts.get(i).getValue()));
        }
        // This list is never empty here: slots > 0, and every counted slot merged a group.
        List<String> lead = parts.get(0).getKey();
        out.add(new RecipeRatios.Option(product, lead.get(0),
                parts.get(0).getValue(), result.getCount(), RawMaterials.Via.CRAFTING, source,
                also, items, lead.size() > 1 ? lead : List.of()));
    }

    /** Moves the first oak id to the front, so it names the group. */
    private static List<String> oakFirst(Set<String> ids) {
        List<String> res = new ArrayList<>(ids);
        for (int i = 0; i < res.size(); i++) {
            String id = res.get(i);
            // Only the first oak id moves; the rest keep their order. Example: [birch_planks,
            // oak_planks, spruce_planks] becomes [oak_planks, birch_planks, spruce_planks].
            if (id.startsWith("minecraft:oak_")) {
                res.remove(i);
                res.add(0, id);
                break;
            }
        }
        // The result is immutable, so as a map key it cannot change after insertion.
        return List.copyOf(res);
    }

    private static RawMaterials.Part part(List<String> ids, int count) {
        return new RawMaterials.Part(ids.get(0), count,
                ids.size() > 1 ? ids : List.of());
    }

    /**
     * A smelting recipe with a block product, or a brick item. Recipes
     * smelting an ore are skipped.
     */
    static void furnace(ItemStack result, List<ItemStack> ingredient,
                        String source, List<RecipeRatios.Option> out) {
        String product = blockOf(result);
        // Bricks are smelted items rather than blocks but still count.
        if (product == null && !result.isEmpty()) {
            Identifier item = BuiltInRegistries.ITEM.getKey(result.getItem());
            // This matches both a bare "brick" path and any path ending in "_brick".
            if (item.getPath().equals("brick") || item.getPath().endsWith("_brick")) {
                product = item.toString();
            }
        }
        if (product == null) return;
        Set<String> ids = new LinkedHashSet<>();
        boolean items = false;
        for (ItemStack st : ingredient) {
            if (st.isEmpty()) continue;
            String b = blockOf(st);
            // One ore alternative skips the whole recipe, even when the other alternatives are not
            // ores.
            if (b != null && b.endsWith("_ore")) return;
            if (b == null) items = true;
            ids.add(b != null ? b : BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
        }
        if (ids.isEmpty() || ids.size() > MAX_ANY) return;
        List<String> from = oakFirst(ids);
        // One input per smelt.
        out.add(new RecipeRatios.Option(product, from.get(0), 1,
                Math.max(1, result.getCount()), RawMaterials.Via.SMELTING, source,
                List.of(), items, from.size() > 1 ? from : List.of()));
    }

    /**
     * @return the block id this stack is, or null for an item stack
     */
    static String blockOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // Only items that are BlockItem give an id; every other item gives null.
        if (stack.getItem() instanceof BlockItem bi) {
            return BuiltInRegistries.BLOCK.getKey(bi.getBlock()).toString();
        }
        return null;
    }
}
