package com.brivezo.api;

import com.brivezo.client.assist.PrintReach;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Read-only view of the server's policy rules plus the printer settings in
 * effect. A mirror, not a switch.
 */
public final class BuildprintRules {

    private BuildprintRules() {}

    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null;
    }

    /** True when a server policy is active. */
    public static boolean serverHasPolicy() {
        return PolicyRules.active();
    }

    /**
     * May the named feature run? An unknown name answers true.
     */
    public static boolean allows(String feature) {
        PolicyFeature f = parseFeature(feature);
        // An unknown or null name is allowed, so a misspelt feature name reads as permitted.
        return f == null || PolicyRules.allows(f);
    }

    /** The features the policy forbids, as names. */
    public static String[] blocked() {
        // Listed in enum declaration order.
        return Arrays.stream(PolicyFeature.values())
                .filter(f -> !PolicyRules.allows(f))
                .map(PolicyFeature::name)
                .toArray(String[]::new);
    }

    public static int printerBlocksPerTick() {
        return Printer.blocksPerTick();
    }

    public static int printerTicksPerBlock() {
        return Printer.ticksPerBlock();
    }

    public static int printerRange() {
        return Printer.range();
    }

    /**
     * The printer's click reach. 0 when there is no world or player.
     */
    public static double printerReach() {
        // The reach is computed only when a world and a player exist.
        return isAvailable() ? PrintReach.clickReach(Minecraft.getInstance()) : 0;
    }

    /** The policy's paste block limit. */
    public static int pasteMaxBlocks() {
        return PolicyRules.pasteMaxBlocks();
    }

    /**
     * "hive " -> PolicyFeature.HIVE, no matter the case or surrounding
     * whitespace; null for a null or unknown name.
     */
    private static PolicyFeature parseFeature(String name) {
        if (name == null) return null;
        // Trimmed and upper-cased with Locale.ROOT, so " hive " becomes "HIVE" regardless of the
        // user's locale.
        String n = name.trim().toUpperCase(Locale.ROOT);
        for (PolicyFeature f : PolicyFeature.values()) {
            if (f.name().equals(n)) return f;
        }
        return null;
    }
}
