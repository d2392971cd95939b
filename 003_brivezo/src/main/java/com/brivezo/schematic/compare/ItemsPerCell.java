package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.Map;
import java.util.Set;

/**
 * How many items one cell of a given block state costs.
 *
 * <ul>
 *   <li>piston heads, moving pistons and other parts of another block cost 0;</li>
 *   <li>a {@code half=upper} cell and the {@code part=head} cell of a bed cost 0,
 *       the other half carries the item;</li>
 *   <li>a double slab costs 2;</li>
 *   <li>blocks with an amount property (pickles, eggs, petals, candles, snow
 *       layers, ...) cost that amount;</li>
 *   <li>per-face blocks such as vines cost one item per attached face;</li>
 *   <li>everything else costs 1.</li>
 * </ul>
 */
public final class ItemsPerCell {

    private ItemsPerCell() {}

    private static final Set<String> PER_FACE = Set.of(
            "minecraft:glow_lichen", "minecraft:sculk_vein",
            "minecraft:resin_clump", "minecraft:vine");
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};

    /** Block id to the property holding its item count. */
    private static final Map<String, String> AMOUNT = Map.of(
            "minecraft:sea_pickle", "pickles",
            "minecraft:turtle_egg", "eggs",
            "minecraft:pink_petals", "flower_amount",
            "minecraft:wildflowers", "flower_amount",
            "minecraft:leaf_litter", "segment_amount",
            "minecraft:snow", "layers");

    /** Blocks that are never placed themselves; they cost 0. */
    private static final Set<String> NEVER_PLACED = Set.of(
            "minecraft:piston_head", "minecraft:moving_piston");

    public static int of(BlockStateRef ref) {
        String id = ref.id();
        Map<String, String> vars = ref.properties();
        BlockFacts facts = BlockFacts.Current.get();
        // This is checked before any property, so these blocks cost 0 in every state.
        if (NEVER_PLACED.contains(id) || facts.partOfAnother(id)) return 0;
        // A state without properties skips every property-based rule.
        if (vars.isEmpty()) return 1;
        // This applies to any block with half=upper; its lower half carries the item.
        if ("upper".equals(vars.get("half"))) return 0;
        // The bed's head half is counted with its foot.
        if ("head".equals(vars.get("part"))
                && (id.endsWith("_bed") || facts.isBed(id))) return 0;
        // The slab test is a substring match on the id, combined with type=double.
        if ("double".equals(vars.get("type")) && id.contains("slab")) return 2;
        String amount = AMOUNT.get(id);
        // The suffix match covers every candle colour. Candle cakes end in "candle_cake" and do
        // not match.
        if (amount == null && vars.containsKey("candles") && id.endsWith("candle")) {
            amount = "candles";
        }
        if (amount != null) return readCount(vars.get(amount));
        if (PER_FACE.contains(id)) {
            int faces = 0;
            for (String face : FACES) {
                if ("true".equals(vars.get(face))) faces++;
            }
            // A per-face block with no face set still costs one item.
            return Math.max(1, faces);
        }
        return 1;
    }

    private static int readCount(String value) {
        // A missing, unparsable or non-positive count costs 1; for example, "0" gives 1.
        if (value == null) return 1;
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
