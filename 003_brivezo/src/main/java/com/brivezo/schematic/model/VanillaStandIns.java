/*
 * Maps block and entity ids from other mods to vanilla ids, and decides which block properties and
 * tag keys survive that mapping. of resolves a block id either from a mod:minecraft/<block> path
 * or from a fixed table. blockEntityOf then gives the block entity id the vanilla block needs, if
 * any. namespace, always, keepsProperty and modOwnKey supply the filters StandInRewrite applies
 * around those lookups.
 */
package com.brivezo.schematic.model;

import java.util.Map;
import java.util.Set;

public final class VanillaStandIns {
    private VanillaStandIns() {}

    private static final String PREFIX = "minecraft/";
    private static final Map<String, String> KNOWN = Map.ofEntries(
            Map.entry("walllanterns:wall_lantern", "minecraft:lantern"),
            Map.entry("walllanterns:wall_soul_lantern", "minecraft:soul_lantern"),
            Map.entry("lootr:chest", "minecraft:chest"),
            Map.entry("lootr:trapped_chest", "minecraft:trapped_chest"),
            Map.entry("lootr:barrel", "minecraft:barrel"),
            Map.entry("lootr:shulker", "minecraft:shulker_box"),
            Map.entry("lootr:inventory", "minecraft:chest"),
            Map.entry("lootr:lootr_chest", "minecraft:chest"),
            Map.entry("lootr:lootr_trapped_chest", "minecraft:trapped_chest"),
            Map.entry("lootr:lootr_barrel", "minecraft:barrel"),
            Map.entry("lootr:lootr_shulker", "minecraft:shulker_box"),
            Map.entry("lootr:lootr_inventory", "minecraft:chest"));

    private static final Map<String, String> ENTITIES = Map.of(
            "lootr:lootr_minecart", "minecraft:chest_minecart");

    /**
     * Namespaces that are rewritten even when their mod is installed.
     */
    private static final Set<String> ALWAYS = Set.of("lootr");

    public static String of(String sourceId) {
        int colon = sourceId.indexOf(':');
        if (colon < 0) return null;
        String namespace = sourceId.substring(0, colon);
        String path = sourceId.substring(colon + 1);
        if (namespace.equals("minecraft")) return null;
        // "mod:minecraft/<block>" maps straight to "minecraft:<block>"
        if (path.startsWith(PREFIX) && path.length() > PREFIX.length()
                && path.indexOf('/', PREFIX.length()) < 0)
            return "minecraft:" + path.substring(PREFIX.length());
        // Other ids fall back to the fixed table; e.g. walllanterns:minecraft/lantern becomes
        // minecraft:lantern by the path rule, while mod:minecraft/a/b and mod:minecraft/ fail that
        // rule and are looked up here.
        return KNOWN.get(sourceId);
    }

    public static String entityOf(String sourceId) { return ENTITIES.get(sourceId); }

    public static boolean always(String sourceId) { return ALWAYS.contains(namespace(sourceId)); }

    public static String namespace(String sourceId) {
        int colon = sourceId.indexOf(':');
        // An id without a colon counts as vanilla.
        return colon < 0 ? "minecraft" : sourceId.substring(0, colon);
    }

    public static String blockEntityOf(String vanillaBlockId) {
        if (vanillaBlockId == null || !vanillaBlockId.startsWith("minecraft:")) return null;
        String path = vanillaBlockId.substring("minecraft:".length());
        // Suffix checks catch coloured and wood variants, e.g. red_shulker_box; _hanging_sign is
        // tested before _sign because it also ends in _sign.
        if (path.endsWith("shulker_box")) return "minecraft:shulker_box";
        if (path.endsWith("_hanging_sign")) return "minecraft:hanging_sign";
        if (path.endsWith("_sign")) return "minecraft:sign";
        // soul_campfire shares the campfire block entity; ids matched by no rule and absent from
        // the set get null.
        if (path.equals("soul_campfire")) return "minecraft:campfire";
        return SAME_ID_BLOCK_ENTITIES.contains(path) ? vanillaBlockId : null;
    }

    private static final Set<String> SAME_ID_BLOCK_ENTITIES = Set.of(
            "chest", "trapped_chest", "barrel", "shulker_box", "enchanting_table", "furnace",
            "blast_furnace", "smoker", "hopper", "dispenser", "dropper", "lectern", "jukebox",
            "beacon", "bell", "brewing_stand", "crafter", "chiseled_bookshelf", "decorated_pot",
            "campfire", "beehive", "bee_nest", "ender_chest", "daylight_detector", "comparator",
            "conduit", "sculk_sensor", "calibrated_sculk_sensor", "sculk_catalyst",
            "sculk_shrieker", "spawner", "trial_spawner", "vault", "creaking_heart");

    private static final Set<String> DIAGONAL_MODS = Set.of("diagonalfences", "diagonalwalls");
    private static final Set<String> DIAGONAL_PROPERTIES = Set.of(
            "north_east", "north_west", "south_east", "south_west");

    /**
     * Drops a property only when the id comes from one of DIAGONAL_MODS and the property is one of
     * the four diagonal directions; every other pair is kept.
     */
    public static boolean keepsProperty(String sourceId, String property) {
        return !DIAGONAL_MODS.contains(namespace(sourceId)) || !DIAGONAL_PROPERTIES.contains(property);
    }

    /**
     * Tag keys starting with Lootr are removed by StandInRewrite.toVanillaTag.
     */
    public static boolean modOwnKey(String key) {
        return key.startsWith("Lootr");
    }
}
