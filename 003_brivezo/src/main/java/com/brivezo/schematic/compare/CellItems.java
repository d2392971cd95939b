package com.brivezo.schematic.compare;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a building cell demands: the items placing it takes, as an ingredient bill.
 */
public final class CellItems {

    private CellItems() {
    }

    private static final String MC = "minecraft:";

    /** Block id → its bill, for the cases no rule derives. */
    private static final Map<String, Map<String, Integer>> PARTS = new HashMap<>();

    static {
        // Filled cauldrons and fluids: the cauldron plus the bucket that fills it.
        one("water_cauldron", "cauldron", "water_bucket");
        one("lava_cauldron", "cauldron", "lava_bucket");
        one("powder_snow_cauldron", "cauldron", "powder_snow_bucket");
        one("powder_snow", "powder_snow_bucket");
        one("water", "water_bucket");
        one("lava", "lava_bucket");

        // A candle cake takes a cake and a candle.
        one("candle_cake", "cake", "candle");
        // Same 16 dye colours, in the same order as the banner dye table.
        for (String c : new String[]{"white", "orange", "magenta", "light_blue", "yellow", "lime",
                "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red",
                "black"}) {
            one(c + "_candle_cake", "cake", c + "_candle");
        }

        // Crops and plant parts: placed from an item other than the block.
        one("wheat", "wheat_seeds");
        one("carrots", "carrot");
        one("potatoes", "potato");
        one("beetroots", "beetroot_seeds");
        one("torchflower_crop", "torchflower_seeds");
        one("pitcher_crop", "pitcher_pod");
        one("melon_stem", "melon_seeds");
        one("attached_melon_stem", "melon_seeds");
        one("pumpkin_stem", "pumpkin_seeds");
        one("attached_pumpkin_stem", "pumpkin_seeds");
        one("sweet_berry_bush", "sweet_berries");
        one("cocoa", "cocoa_beans");
        one("cave_vines", "glow_berries");
        one("cave_vines_plant", "glow_berries");
        one("kelp_plant", "kelp");
        one("weeping_vines_plant", "weeping_vines");
        one("twisting_vines_plant", "twisting_vines");
        one("bamboo_sapling", "bamboo");
        one("big_dripleaf_stem", "big_dripleaf");

        // Tall plants: the short plant plus bone meal to grow it.
        one("tall_grass", "short_grass", "bone_meal");
        one("large_fern", "fern", "bone_meal");
        one("tall_seagrass", "seagrass", "bone_meal");

        // Blocks placed from a different item.
        one("redstone_wire", "redstone");
        one("tripwire", "string");
        one("farmland", "dirt");
        one("dirt_path", "dirt");

        // Potted plants whose plant id differs from the potted block's stem.
        one("potted_azalea_bush", "flower_pot", "azalea");
        one("potted_flowering_azalea_bush", "flower_pot", "flowering_azalea");
    }

    static Map<String, Map<String, Integer>> table() {
        // Read-only view; the table is filled once in the static block.
        return Collections.unmodifiableMap(PARTS);
    }

    /**
     * The ingredient bill for this block id, or {@code null} when none is known.
     *
     * <p>Looked up in the table first, then derived by rule for {@code minecraft:} ids
     * ({@link #computeByRule}: potted plants and wall-mounted forms), and finally taken from
     * {@link BlockFacts#placedFrom}, except for banner design ids.
     */
    public static Map<String, Integer> of(String blockId) {
        Map<String, Integer> hand = PARTS.get(blockId);
        // Table entries win over both the rules and the supplied facts.
        if (hand != null) return hand;
        // Ids outside the minecraft: namespace skip the rules and go straight to the facts.
        if (blockId.startsWith(MC)) {
            Optional<Map<String, Integer>> derived =
                    DERIVED.computeIfAbsent(blockId, CellItems::computeByRule);
            if (derived.isPresent()) return derived.get();
        }
        String stamped = BlockFacts.Current.get().placedFrom(blockId);
        // Design ids never take a one-item bill from the facts.
        if (stamped != null && !BannerDesigns.isDesign(blockId)) return Map.of(stamped, 1);
        return null;
    }

    /** A bill of one each of two items, merged when they are the same. */
    private static Map<String, Integer> bill(String a, String b) {
        Map<String, Integer> bill = new LinkedHashMap<>();
        bill.put(a, 1);
        // Merging covers equal items: bill("x", "x") gives {x=2}.
        bill.merge(b, 1, Integer::sum);
        return Collections.unmodifiableMap(bill);
    }

    /** The first item of the block's bill, or the block id itself when it has none. */
    public static String main(String blockId) {
        Map<String, Integer> bill = of(blockId);
        // This is the first key in insertion order. For two-item bills that is the first item
        // named, e.g. cauldron for a water cauldron and flower_pot for a potted plant.
        return bill == null ? blockId : bill.keySet().iterator().next();
    }

    /**
     * The derivable cases: potted plants and wall-mounted forms. Misses are returned as
     * {@link Optional#empty} so they are cached too.
     */
    private static Optional<Map<String, Integer>> computeByRule(String id) {
        // Callers pass only minecraft: ids, so stripping the prefix by length is exact.
        String stem = id.substring(MC.length());

        // Potted plants: a flower pot plus the plant.
        if (stem.startsWith("potted_") && stem.length() > "potted_".length()) {
            String plant = stem.substring("potted_".length());
            Map<String, Integer> bill = new LinkedHashMap<>();
            bill.put(MC + "flower_pot", 1);
            bill.put(MC + plant, 1);
            return Optional.of(Collections.unmodifiableMap(bill));
        }

        // Wall-mounted: the item is the wall id with the "_wall" segment dropped.
        if (stem.equals("wall_torch")) return Optional.of(Map.of(MC + "torch", 1));
        for (String fmt : WALL_FORMS) {
            if (stem.endsWith(fmt)) {
                // Drops the "_wall" segment: oak_wall_sign becomes oak_sign, skeleton_wall_skull
                // becomes skeleton_skull, and brain_coral_wall_fan becomes brain_coral_fan.
                String base = stem.substring(0, stem.length() - fmt.length()) + fmt.substring("_wall".length());
                return Optional.of(Map.of(MC + base, 1));
            }
        }

        return Optional.empty();
    }

    /** Wall-mounted suffixes, each starting with "_wall". */
    private static final String[] WALL_FORMS = {"_wall_torch", "_wall_sign", "_wall_hanging_sign",
            "_wall_banner", "_wall_head", "_wall_skull", "_wall_fan"};

    /** Cache of rule results, misses included. */
    private static final Map<String, Optional<Map<String, Integer>>> DERIVED =
            new ConcurrentHashMap<>();

    private static void one(String block, String item) {
        PARTS.put(MC + block, Map.of(MC + item, 1));
    }

    /** A block whose bill is one each of two items. */
    private static void one(String block, String a, String b) {
        PARTS.put(MC + block, bill(MC + a, MC + b));
    }

}
