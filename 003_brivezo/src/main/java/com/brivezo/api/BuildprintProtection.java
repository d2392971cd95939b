package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.client.assist.SlotProtections;

import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;

/**
 * Mod-declared keep zones: inventory slots whose stacks a mod asks
 * BuildPrint to leave alone.
 */
public final class BuildprintProtection {

    public static final String KEEP = "KEEP";

    private BuildprintProtection() {}

    /**
     * Called with the owner id and the throwable when an owner's slot function throws.
     */
    private static final SlotProtections PROTECTIONS =
            new SlotProtections(
                    (id, t) -> Buildprint.LOGGER.warn(
                            "BuildPrint stopped asking {} which slots it protects: its answer threw", id, t));

    /** Available only with a world and a player: protection names inventory slots. */
    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.level != null && mc.player != null;
    }

    /**
     * Register a mod's keep zones. The function maps an inventory slot
     * (0-35) to a verdict such as {@link #KEEP}.
     */
    public static void register(String owner, IntFunction<String> inventorySlot) {
        // Registering again under the same owner id is passed to SlotProtections unchanged.
        if (owner == null || owner.isBlank()) return;
        PROTECTIONS.register(owner, inventorySlot);
    }

    /** Drop a mod's keep zones. */
    public static void release(String owner) {
        if (owner == null || owner.isBlank()) return;
        PROTECTIONS.release(owner);
    }

    /** True while some mod keeps the stack in this slot. */
    public static boolean keeps(int inventorySlot) {
        return keeper(inventorySlot) != null;
    }

    /** The keeping mod's id, or null; null for a slot outside 0-35. */
    public static String keeper(int inventorySlot) {
        // Slots 0-35 are the only valid ones; an index outside that range answers null without
        // asking any mod.
        if (inventorySlot < 0 || inventorySlot >= 36) return null;
        return PROTECTIONS.keeper(inventorySlot);
    }
}
