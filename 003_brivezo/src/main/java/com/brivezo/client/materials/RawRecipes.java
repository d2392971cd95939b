package com.brivezo.client.materials;

import com.brivezo.Buildprint;
import com.brivezo.schematic.compare.BannerDesigns;
import com.brivezo.schematic.compare.RawMaterials;
import com.brivezo.schematic.compare.RecipeRatios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.BlockFamilies;
import net.minecraft.data.BlockFamily;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Recipe steps for the raw material list ({@link RawMaterials}): how one
 * item converts into another.
 *
 * <p>Everything is derived in layers:
 *
 * <ol>
 *   <li>{@link BlockFamilies} (blocks): family variants from their base
 *       block, planks from logs;</li>
 *   <li>name patterns (blocks): planks, panes, carpets, concrete, dye
 *       staining for coloured glass/concrete powder/terracotta, plus sticks
 *       and a few packed blocks;</li>
 *   <li>the game's recipes, collected by {@link GameRecipes} and compared
 *       with the built-in steps through {@link RecipeRatios};</li>
 *   <li>{@link BannerDesigns} (banners): the base banner plus the design's
 *       dyes, as a loom step.</li>
 * </ol>
 *
 * <p>Every step is {@code in input -> out items}. Built lazily and dropped
 * by {@link #refresh}.
 */
public final class RawRecipes {
    /**
     * Null until the first lookup, and again after refresh.
     */
    private static Map<String, RawMaterials.Step> table;

    private RawRecipes() {}

    /** How to turn one of {@code id} into its recorded products, or null
     *  when it's a raw material. */
    public static RawMaterials.Step of(String id) {
        // Banner designs are answered before the table and built on every call, never cached.
        if (BannerDesigns.isDesign(id)) return loom(id);
        if (table == null) table = build();
        return table.get(id);
    }

    /** Synthetic banner step: the blank banner plus each pattern dye. */
    private static RawMaterials.Step loom(String id) {
        List<RawMaterials.Part> dyes = new ArrayList<>();
        BannerDesigns.dyes(id).forEach((dye, n) ->
                dyes.add(new RawMaterials.Part(dye, n, List.of())));
        // One blank banner gives one designed banner, and the dyes are counted per banner.
        return new RawMaterials.Step(BannerDesigns.base(id), 1, 1,
                RawMaterials.Via.LOOM, null, dyes);
    }

    /** Drop the cached steps - the next lookup reads the current
     *  recipes. */
    public static void refresh() {
        table = null;
    }

    // ---- build ----

    private static Map<String, RawMaterials.Step> build() {
        // Family steps first - the id-pattern steps only fill ids the
        // families didn't cover.
        Map<String, RawMaterials.Step> builtIn = new HashMap<>();
        // LinkageError is caught too, so a family list that fails to load still leaves the pattern
        // steps below.
        try {
            BlockFamilies.getAllFamilies().forEach(f -> addFamily(f, builtIn));
        } catch (RuntimeException | LinkageError e) {
            // family enumeration failed; the pattern steps below
            // still work on their own
        }
        // Runs after the families, so it only fills ids they left empty.
        addByName(builtIn);

        List<RecipeRatios.Option> found = new ArrayList<>();
        try {
            GameRecipes.collect(found);
        } catch (RuntimeException | LinkageError e) {
            // Warns once per run; rebuilds after refresh stay quiet.
            if (!warned) {
                warned = true;
                Buildprint.LOGGER.warn("BuildPrint: couldn't read the game's recipes for the raw material list; using the built-in ratios", e);
            }
        }
        // Gathered blocks are terminal leaves: recipe-derived options
        // must never turn them into crafted products.
        found.removeIf(o -> GATHERED.contains(o.product()));
        // Only the recipe-derived options were filtered above. Built-in steps are passed on as
        // they are.
        return RecipeRatios.cheapest(found, builtIn);
    }

    /** Blocks treated as raw materials even though the game has recipes
     *  that produce them. */
    private static final Set<String> GATHERED = Set.of(
            "minecraft:white_wool",         // from sheep, not string crafting
            "minecraft:magma_block",        // mined, not magma cream
            "minecraft:dripstone_block",    // mined
            "minecraft:amethyst_block",     // mined, not amethyst shards
            "minecraft:nether_wart_block",  // grown, not crafted from warts
            "minecraft:purpur_block",       // gathered, not crafted
            "minecraft:diorite",            // mined, not quartz + cobblestone
            "minecraft:granite",
            "minecraft:andesite");

    private static boolean warned;

    private static void addFamily(BlockFamily f, Map<String, RawMaterials.Step> out) {
        String base = id(f.getBaseBlock());
        boolean stonecutter = f.shouldGenerateStonecutterRecipe();
        // A planks base marks a wooden family, which changes the fence and gate costs.
        boolean wood = base.endsWith("_planks");
        for (Map.Entry<BlockFamily.Variant, Block> e : f.getVariants().entrySet()) {
            String product = id(e.getValue());
            String var = e.getKey().name();
            if (var.equals("LOG") || var.equals("STRIPPED_LOG")) {
                // one log (stripped or not) -> 4 planks; the plain log
                // wins over the stripped one.
                RawMaterials.Step log = new RawMaterials.Step(product, 1, 4);
                // Written directly rather than through put. Both logs give the same 1:4 ratio, so
                // put would keep whichever came first.
                if (var.equals("LOG") || !out.containsKey(base)) out.put(base, log);
                continue;
            }
            RawMaterials.Step s = step(var, base, stonecutter, wood);
            // A variant that is the base block itself would make a step to itself, so it is
            // skipped.
            if (s == null || product.equals(base)) continue;
            put(out, product, s);
        }
    }

    /**
     * s(base, in, out) means in base items make out products. Stairs crafted 6:4 cost 1.5 base
     * each; cut 1:1 they cost 1.
     */
    private static RawMaterials.Step step(String variant, String base,
                                          boolean stonecutter, boolean wood) {
        // Route through the stonecutter when the family offers it,
        // crafting otherwise.
        RawMaterials.Via cut = stonecutter ? RawMaterials.Via.STONECUTTER : RawMaterials.Via.CRAFTING;
        RawMaterials.Via craft = RawMaterials.Via.CRAFTING;
        RawMaterials.Via skill = RawMaterials.Via.ESTIMATE;
        return switch (variant) {
            // 1:1 with the stonecutter, 6:4 by crafting otherwise.
            case "STAIRS" -> stonecutter ? s(base, 1, 1, cut) : s(base, 6, 4, craft);
            case "SLAB" -> s(base, 1, 2, cut); // 3:6 crafted slabs, same rate
            case "WALL", "POLISHED", "BRICKS", "TILES", "CHISELED",
                    "MOSAIC", "CRACKED", "BUTTON" -> s(base, 1, 1, cut);
            // Copper in the stonecutter yields 4 cut blocks per block; every other cut variant is
            // 1:1.
            case "CUT" -> stonecutter && base.contains("copper")
                    ? s(base, 1, 4, cut)
                    : s(base, 1, 1, cut);
            case "PRESSURE_PLATE" -> s(base, 2, 1, craft);
            // Non-wood fences and gates, signs and hanging signs are marked as estimates, not
            // exact recipes.
            case "FENCE", "CUSTOM_FENCE" -> wood ? s(base, 5, 3, craft) : s(base, 3, 4, skill);
            case "FENCE_GATE", "CUSTOM_FENCE_GATE" -> wood ? s(base, 4, 1, craft) : s(base, 4, 1, skill);
            case "DOOR" -> s(base, 6, 3, craft);
            case "TRAPDOOR" -> s(base, 6, 2, craft);
            case "SIGN", "WALL_SIGN" -> s(base, 13, 6, skill);
            case "HANGING_SIGN", "WALL_HANGING_SIGN",
                    "CUSTOM_HANGING_SIGN", "CUSTOM_WALL_HANGING_SIGN" -> s(base, 4, 1, skill);
            case "CARPET" -> s(base, 2, 3, craft);
            default -> null; // any other variant has no step
        };
    }

    private static RawMaterials.Step s(String from, int in, int out, RawMaterials.Via via) {
        return new RawMaterials.Step(from, in, out, via, null);
    }

    /** Keeps whichever step needs less input per output. */
    private static void put(Map<String, RawMaterials.Step> out, String product,
                            RawMaterials.Step s) {
        RawMaterials.Step old = out.get(product);
        // Compares input per output and keeps the older step on a tie. A 6:4 step gives 1.5 and a
        // 1:1 step gives 1.0, so 1:1 wins.
        if (old == null || (double) s.in() / s.out() < (double) old.in() / old.out()) {
            out.put(product, s);
        }
    }

    /** Shared id-pattern steps (planks, panes, carpets, concrete, dyes, trims). */
    private static void addByName(Map<String, RawMaterials.Step> out) {
        // Covers every registered block, modded ones included. The namespace is kept so that
        // modded planks map to their own logs.
        for (Identifier block : BuiltInRegistries.BLOCK.keySet()) {
            String id = block.toString();
            String ns = block.getNamespace();
            String path = block.getPath();
            if (out.containsKey(id)) continue; // families won

            if (path.endsWith("_planks")) {
                String wood = path.substring(0, path.length() - "_planks".length());
                // Tried in the order log, stem, block. The block fallback yields 2 planks per
                // input, not 4.
                if (exists(ns, wood + "_log"))
                    out.put(id, new RawMaterials.Step(ns + ":" + wood + "_log", 1, 4));
                else if (exists(ns, wood + "_stem"))
                    out.put(id, new RawMaterials.Step(ns + ":" + wood + "_stem", 1, 4));
                else if (exists(ns, wood + "_block"))
                    out.put(id, new RawMaterials.Step(ns + ":" + wood + "_block", 1, 2));
            } else if (path.endsWith("_pane")) {
                String glass = path.substring(0, path.length() - "_pane".length());
                // Six glass make 16 panes.
                if (exists(ns, glass))
                    out.put(id, new RawMaterials.Step(ns + ":" + glass, 6, 16));
            } else if (path.endsWith("_carpet")) {
                // The colour prefix is kept: white_carpet comes from white_wool, with 2 wool
                // making 3 carpets.
                String wool = path.substring(0, path.length() - "_carpet".length()) + "_wool";
                if (exists(ns, wool))
                    out.put(id, new RawMaterials.Step(ns + ":" + wool, 2, 3));
            } else if (path.endsWith("_concrete")) {
                // Concrete comes from its own powder 1:1. A powder path ends in "_powder", not
                // "_concrete", so it falls through to the next branch.
                if (exists(ns, path + "_powder"))
                    out.put(id, new RawMaterials.Step(id + "_powder", 1, 1));
            } else if (ns.equals("minecraft") && path.endsWith("_concrete_powder")) {
                // Four sand, four gravel and one dye make 8 powder; "red_concrete_powder" needs
                // minecraft:red_dye.
                dyed(out, id, path.substring(0, path.length() - "_concrete_powder".length()),
                        "minecraft:sand", 4, 8, new RawMaterials.Part("minecraft:gravel", 4));
            } else if (ns.equals("minecraft") && path.endsWith("_stained_glass")) {
                dyed(out, id, path.substring(0, path.length() - "_stained_glass".length()),
                        "minecraft:glass", 8, 8);
            } else if (ns.equals("minecraft") && path.endsWith("_terracotta")
                    && !path.endsWith("_glazed_terracotta")) {
                // Glazed terracotta is excluded. Plain "terracotta" lacks the "_terracotta"
                // suffix, so it never gets a step to itself.
                dyed(out, id, path.substring(0, path.length() - "_terracotta".length()),
                        "minecraft:terracotta", 8, 8);
            }
        }
        // Sticks are added after the loop and replace any stick step set earlier.
        sticks(out);
        // Prismarine blocks and the sea lantern, with their extra parts.
        packed(out, "minecraft:sea_lantern", "minecraft:prismarine_crystals", 5, 1,
                new RawMaterials.Part("minecraft:prismarine_shard", 4));
        packed(out, "minecraft:prismarine", "minecraft:prismarine_shard", 4, 1);
        packed(out, "minecraft:prismarine_bricks", "minecraft:prismarine_shard", 9, 1);
        packed(out, "minecraft:dark_prismarine", "minecraft:prismarine_shard", 8, 1,
                new RawMaterials.Part("minecraft:ink_sac", 1));
        // Packed blocks no name pattern reaches.
        packed(out, "minecraft:quartz_block", "minecraft:quartz", 4, 1);
        packed(out, "minecraft:glowstone", "minecraft:glowstone_dust", 4, 1);
        // Stone bricks and smooth stone come from stone, 1:1, unless set already.
        out.putIfAbsent("minecraft:stone_bricks", new RawMaterials.Step("minecraft:stone", 1, 1));
        out.putIfAbsent("minecraft:smooth_stone", new RawMaterials.Step("minecraft:stone", 1, 1));
    }

    /** Dyed crafts: the base plus the colour's dye (and any extra parts).
     *  Skipped when the dye isn't an item. */
    private static void dyed(Map<String, RawMaterials.Step> out, String id, String color, String base,
                             int in, int out_, RawMaterials.Part... extra) {
        String dye = "minecraft:" + color + "_dye";
        // A colour with no dye item gets no step.
        if (!item(dye)) return;
        // Copied into a mutable list because a List.of list can't take the dye. Extras come first
        // and the dye last.
        List<RawMaterials.Part> parts = new ArrayList<>(List.of(extra));
        parts.add(new RawMaterials.Part(dye, 1));
        out.put(id, new RawMaterials.Step(base, in, out_, RawMaterials.Via.CRAFTING, null, parts));
    }

    /** Packing crafts with fixed extras (dark prismarine -> ink sac).
     *  Skipped when the id is already set or any input isn't an item. */
    private static void packed(Map<String, RawMaterials.Step> out, String id, String base,
                               int in, int out_, RawMaterials.Part... extra) {
        // Existing steps win, so family and pattern steps are never replaced here.
        if (!item(base) || out.containsKey(id)) return;
        for (RawMaterials.Part p : extra) if (!item(p.id())) return;
        out.put(id, new RawMaterials.Step(base, in, out_, RawMaterials.Via.CRAFTING, null, List.of(extra)));
    }

    /** Sticks from oak planks, with every registered plank type listed
     *  as an alternative input. */
    private static void sticks(Map<String, RawMaterials.Step> out) {
        if (!item("minecraft:stick") || !exists("minecraft", "oak_planks")) return;
        List<String> alt = new ArrayList<>(List.of("minecraft:oak_planks"));
        for (Identifier planks : BuiltInRegistries.BLOCK.keySet()) {
            String id = planks.toString();
            // Planks from every namespace are listed, oak first, without duplicates.
            if (planks.getPath().endsWith("_planks") && !alt.contains(id)) alt.add(id);
        }
        out.put("minecraft:stick", new RawMaterials.Step("minecraft:oak_planks", 2, 4,
                RawMaterials.Via.CRAFTING, null, List.of(), alt));
    }

    // ---- tiny helpers ----

    private static boolean item(String id) {
        // tryParse gives null for a malformed id, which counts as absent.
        Identifier rl = Identifier.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl);
    }

    private static boolean exists(String ns, String path) {
        Identifier rl = Identifier.tryParse(ns + ":" + path);
        return rl != null && BuiltInRegistries.BLOCK.containsKey(rl);
    }

    private static String id(Block b) {
        return BuiltInRegistries.BLOCK.getKey(b).toString();
    }
}
