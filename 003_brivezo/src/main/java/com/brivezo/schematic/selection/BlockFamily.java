package com.brivezo.schematic.selection;

import java.util.List;
import java.util.Set;

/**
 * Names which blocks belong together, from the registry name alone. Deterministic, no world reads.
 *
 * <ul>
 *   <li>{@link #related} — two blocks of one family; redstone kinds only relate to redstone.</li>
 *   <li>{@link #material} — the block read free of its prefixes and shape.</li>
 *   <li>{@link #tree} / {@link #crown} — the blocks of a tree, and of its canopy alone.</li>
 * </ul>
 */
final class BlockFamily {

    private BlockFamily() {}


    /** Modifier prefixes peeled off to reach a block's material; removal repeats, so
     *  {@code weathered_stripped_…} folds away. */
    private static final List<String> PREFIXES = List.of(
            "stripped_", "waxed_",
            "exposed_", "weathered_", "oxidized_", "cracked_", "mossy_", "chiseled_",
            "polished_", "cut_", "smooth_", "infested_");

    /** The shape suffixes, ordered so a longer suffix is tried before a shorter one it ends with. */
    private static final List<String> SHAPES = List.of(
            "_wall_hanging_sign", "_stained_glass_pane", "_concrete_powder", "_glazed_terracotta",
            "_pressure_plate", "_hanging_sign", "_stained_glass", "_shulker_box", "_wall_banner",
            "_fence_gate", "_glass_pane", "_terracotta", "_wall_sign", "_trapdoor", "_concrete",
            "_button", "_planks", "_hyphae", "_leaves", "_banner", "_candle", "_carpet",
            "_pillar", "_stairs", "_fence", "_wool", "_wood", "_stem", "_slab", "_wall",
            "_door", "_sign", "_log", "_bed");

    /** Shapes that relate two blocks by shape alone, whatever their material. */
    private static final Set<String> SHAPELY = Set.of("_stairs", "_slab", "_wall", "_fence",
            "_fence_gate", "_door", "_trapdoor", "_glass_pane", "_stained_glass_pane");


    /** The redstone family, by bare id. Buttons and pressure plates are open-ended (every wood has
     *  one), so they are matched by suffix in {@link #redstone} instead. */
    private static final Set<String> REDSTONE = Set.of(
            "redstone_wire", "redstone_torch", "redstone_wall_torch",
            "redstone_block", "redstone_lamp",
            "repeater", "comparator",
            "observer", "piston", "sticky_piston", "piston_head",
            "dropper", "dispenser", "hopper", "lever",
            "tripwire", "tripwire_hook", "target", "daylight_detector", "note_block",
            "powered_rail", "detector_rail", "activator_rail",
            "sculk_sensor", "calibrated_sculk_sensor", "crafter",
            "slime_block", "honey_block", "tnt");

    /** The redstone parts that only exist on top of a block. */
    private static final Set<String> ON_A_BLOCK = Set.of(
            "redstone_wire", "repeater", "comparator");

    /** Crown blocks named outright; leaves are matched by their {@code _leaves} suffix in
     *  {@link #crown}. */
    private static final Set<String> CROWN = Set.of(
            "azalea", "flowering_azalea", "moss_block", "moss_carpet", "vine",
            "nether_wart_block", "warped_wart_block", "shroomlight",
            "cave_vines", "cave_vines_plant", "hanging_roots",
            "pale_moss_block", "pale_moss_carpet", "pale_hanging_moss",
            "leaf_litter", "mangrove_propagule",
            "brown_mushroom_block", "red_mushroom_block");

    /** Is {@code id} part of a tree crown. {@link #tree} is built on this. */
    static boolean crown(String id) {
        String p = bare(id);
        // Uses the bare id, not the trimmed one, so prefixed names are checked as written.
        return p.endsWith("_leaves") || CROWN.contains(p);
    }

    /** Does {@code id} belong on a tree: the crown, a log, or any other grown wood. */
    static boolean tree(String id) {
        // Trimmed, so stripped logs and wood still count as tree blocks.
        String m = toTrimmedName(id);
        return crown(id) || m.endsWith("_log") || m.endsWith("_wood")
                || m.endsWith("_stem") || m.endsWith("_hyphae");
    }

    /** The material a block is made of, shape and modifier stripped off. */
    static String material(String id) {
        String m = toTrimmedName(id);
        // Example: "waxed_weathered_cut_copper_stairs" trims to "copper_stairs", then loses
        // "_stairs" to give "copper".
        m = m.substring(0, m.length() - shape(m).length());
        if (m.endsWith("_concrete") || m.endsWith("_wool")) m = m.substring(0, m.length() - shape(m).length());
        // "_block" is cut before the trailing s, so "stone_bricks" and "stone_brick_stairs" both
        // give "stone_brick".
        if (m.endsWith("_block"))  m = m.substring(0, m.length() - "_block".length());
        // A single trailing `s` peels bricks into brick and tiles into tile.
        return (m.endsWith("bricks") || m.endsWith("tiles")) ? m.substring(0, m.length() - 1) : m;
    }

    /** Is this the redstone family. */
    static boolean redstone(String id) {
        String p = bare(id);
        return REDSTONE.contains(p) || p.endsWith("_button") || p.endsWith("_pressure_plate");
    }

    /** Does this block only exist on top of another. */
    static boolean sitsOnABlock(String id) {
        return ON_A_BLOCK.contains(bare(id));
    }

    /**
     * Are two blocks one family. Equal ids always are; a redstone block relates only to redstone;
     * everything else matches on material, or on sharing a {@link #SHAPELY} shape.
     */
    static boolean related(String clicked, String other) {
        if (clicked.equals(other)) return true;
        // Checked before material, so argument order matters: oak planks relate to an oak button,
        // but the button does not relate to the planks.
        if (redstone(clicked)) return redstone(other);
        if (material(clicked).equals(material(other))) return true;
        String s = shape(toTrimmedName(clicked));
        // A block with no shape gives "", which is not in SHAPELY, so it never matches here.
        return SHAPELY.contains(s) && s.equals(shape(toTrimmedName(other)));
    }

    private static String bare(String id) {
        // Only the minecraft namespace is stripped; other namespaces keep their prefix and match
        // no set.
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    /** Prefixes peeled off, repeating until nothing more comes off. */
    private static String toTrimmedName(String id) {
        String m = bare(id);
        boolean more = true;
        while (more) {
            more = false;
            // Repeats because one pass peels prefixes only in list order: "weathered_waxed_" loses
            // "weathered_" in the first pass and "waxed_" in the second.
            for (String prefix : PREFIXES) if (m.startsWith(prefix)) { m = m.substring(prefix.length()); more = true; }
        }
        return m;
    }

    /** The shape suffix, or {@code ""} when the block has none. */
    private static String shape(String m) {
        // The first match in list order wins, so "_wall_hanging_sign" is found before "_sign" or
        // "_wall".
        for (String shape : SHAPES) if (m.endsWith(shape)) return shape;
        return "";
    }
}
