package com.brivezo.client.assist;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Which blocks the excavator keeps, judged from block id strings such as "minecraft:stone": the
 * user's never-break list, precious blocks and ores.
 */
public final class DigRules {

    /** Storage, rare and unobtainable blocks worth keeping when they stand in the way. */
    static final Set<String> PRECIOUS = Set.of(
            "minecraft:diamond_block", "minecraft:emerald_block", "minecraft:gold_block",
            "minecraft:iron_block", "minecraft:netherite_block", "minecraft:lapis_block",
            "minecraft:redstone_block", "minecraft:copper_block", "minecraft:amethyst_block",
            "minecraft:raw_gold_block", "minecraft:raw_iron_block", "minecraft:raw_copper_block",
            "minecraft:ancient_debris", "minecraft:budding_amethyst", "minecraft:beacon",
            "minecraft:conduit", "minecraft:dragon_egg", "minecraft:spawner",
            "minecraft:trial_spawner", "minecraft:vault", "minecraft:end_portal_frame",
            "minecraft:reinforced_deepslate", "minecraft:enchanting_table",
            "minecraft:respawn_anchor", "minecraft:lodestone", "minecraft:heavy_core");

    private DigRules() {}

    /**
     * True when the id is on the user's list. An entry without a namespace means "minecraft:",
     * and case and surrounding spaces are ignored.
     */
    static boolean listed(String blockId, List<String> neverBreak) {
        String id = full(blockId);
        for (String entry : neverBreak) {
            if (entry != null && !entry.isBlank() && full(entry).equals(id)) return true;
        }
        return false;
    }

    static boolean precious(String blockId) {
        return PRECIOUS.contains(full(blockId));
    }

    /** An ore: in the ore tag, or any namespace's id ending in "_ore" (modded ores too). */
    static boolean ore(String blockId, boolean inOreTag) {
        return inOreTag || full(blockId).endsWith("_ore");
    }

    private static String full(String id) {
        String s = id.trim().toLowerCase(Locale.ROOT);
        return s.indexOf(':') < 0 ? "minecraft:" + s : s;
    }
}
