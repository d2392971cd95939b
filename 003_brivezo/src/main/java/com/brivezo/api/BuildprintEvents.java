package com.brivezo.api;

import com.brivezo.client.BuildEvents;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Reports progress on an in-world schematic so a mod can react as it gets built:
 * update an objective, advance a quest step.
 */
public final class BuildprintEvents {

    /** A block was placed there. */
    public static final String PLACED = "placed";
    /** A block was broken there. */
    public static final String BROKEN = "broken";
    /** Progress on the schematic changed. */
    public static final String PROGRESS = "progress";
    /** The schematic is finished. */
    public static final String FINISHED = "finished";

    /** Placed by easy-place. */
    public static final String BY_EASY_PLACE = "easy_place";
    /** Placed by the printer. */
    public static final String BY_PRINTER = "printer";
    /** Broken by easy-break. */
    public static final String BY_EASY_BREAK = "easy_break";
    /** The excavator breaking a block. */
    public static final String BY_EXCAVATOR = "excavator";

    /**
     * Holds only constants and static methods; never instantiated.
     */
    private BuildprintEvents() { }

    /** Whether there is a world and player to report on; events only mean anything then. */
    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.level != null && mc.player != null;
    }

    /**
     * Reports changes made to {@code owner}'s in-world schematics to {@code listener}.
     * A blank owner or a null listener is ignored.
     */
    public static void listen(String owner, Consumer<Map<String, Object>> listener) {
        // A blank owner or null listener registers nothing and gives no error.
        if (owner == null || owner.isBlank() || listener == null) return;
        BuildEvents.listen(owner, listener);
    }

    /** Stops reporting to a mod. */
    public static void unlisten(String owner) {
        // Only null is rejected here; any other owner is passed on, even if it never registered.
        if (owner == null) return;
        BuildEvents.unlisten(owner);
    }
}
